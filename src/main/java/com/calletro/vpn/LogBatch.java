package com.calletro.vpn;

import java.util.ArrayList;
import java.util.List;

/** The logs of one type that LogCenter sends together. */
public class LogBatch {
    List<JsonConfigDump> entries = new ArrayList<>();
}
