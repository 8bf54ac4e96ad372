/*
 * Plain holder for update details: target version, whether the update is forced or enabled,
 * download URL, and source and target package names.
 */
package com.calletro.vpn;

public class ApkUpdateInfo {
	public String versionName;
	public int versionCode;
	public boolean forceUpdate;
	public String fromPackageName;//本apk的packagename
	public String updateUrl;
	public String packageName;//更新的apk的pakagename
	public boolean updateEnable;
}
