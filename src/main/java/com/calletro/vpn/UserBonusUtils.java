/*
 * Fetches a logged-in user's bonus days from the server and offers them in a dialog. If the user
 * accepts, it asks the server to apply them and stores the returned expiry time. Each step after a
 * network reply is posted to the main looper before it touches dialogs or toasts. Separately,
 * decryptStringList turns hex-encoded RC4 ciphertext into the string list held under a named JSON
 * key.
 */
package com.calletro.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calletro.archievpnfree.go.R;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class UserBonusUtils {

    /**
     * Does nothing unless the user is logged in; a null reply, or one without bonusDays, is
     * ignored. bonusDays is read as a string and parsed, so a non-numeric value is logged and no
     * dialog appears.
     */
    public static void checkBonus(final Context context){
        if(!AioApplication.loggedIn){
            return;
        }

        ApiRequests.requestUserBonus(new ResponseHandler(new ResponseHandler.JsonCallback() {
            @Override
            public void onJson(final JSONObject jsonObject) {
                if(jsonObject == null || !jsonObject.has("bonusDays")){
                    return;
                }

                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int bonusDays = Integer.parseInt(jsonObject.getString("bonusDays"));
                            showBonusDialog(context, bonusDays);
                        }catch (NumberFormatException ex){
                            Log.e("UserBonusUtils", "checkBonus error", ex);
                        }catch (JSONException ex){
                            Log.e("UserBonusUtils","checkBonus error", ex);
                        }
                    }
                };
                mainHandler.post(runnable);
            }
        }));
    }

    /**
     * Hex-decodes the input, decrypts it with RC4 using a key built from a fixed literal, and
     * parses the text as a JSON object. Each element of the array under jsonTag is added as a
     * string. Any failure, such as a missing tag or non-hex input, is printed and returns the
     * items added so far, usually none.
     */
    public static List<String> decryptStringList(String jsonTag, String encrypted) {
        List<String> list = new ArrayList<>();
        byte[] preArray = ("icome" + "" + "igo").getBytes();

        SecretKeySpec key = new SecretKeySpec(preArray, "RC4");
        try {
            Cipher cipher = Cipher.getInstance("ARCFOUR");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // decodeHex needs an even number of hex characters and throws DecoderException
            // otherwise.
            final byte[] bytes = org.apache.commons.codec.binary.Hex.decodeHex(encrypted.toCharArray());
            final byte[] decode = cipher.doFinal(bytes);
            // new String uses the platform default charset to turn the decrypted bytes into text.
            JsonElement jsonElement = new JsonParser().parse(new String(decode));
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            JsonArray jsonArray = jsonObject.get(jsonTag).getAsJsonArray();

            for (JsonElement jsonElementObj: jsonArray) {

                list.add(jsonElementObj.getAsString());
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (org.apache.commons.codec.DecoderException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Decrypts the embedded constant on every call, without caching, and returns its "jbs" array.
     */
    public static List<String> getBonusList() {
        return decryptStringList("jbs", "b8f2dc247aa5e6b988e0e1358dbfaa2271ba1ad8bff95781cfb016592defa9302205d1a243ec8623d08cb868423f0c9ebabd1d0d5b3852e0aae29e5c6d9fd5ac709ee64b1e75173bb46807ce04ab6bfeecd086d12bd792bc0f58b67ada3f15e02c7a0d7097892159f2201310e17aad602dfd4d1142cfde397d57232ec1722be0f1aebbb47ab01cdc2ba128aa02ea3acc87f358f29778f39a14cf39bcbee972fabccb9e5803935934e8aa681bac53c66ec67f354607e4");
    }

    /**
     * Zero or negative day counts show nothing. context must be an Activity, because it is cast
     * for the isFinishing check. Both text views use the application's shared typeface, and the
     * content string is formatted with bonusDays; for example 7 fills its placeholder with 7.
     */
    protected static void showBonusDialog(final Context context, int bonusDays){
        if(bonusDays <= 0){
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(R.string.user_bonus_title);
        alertDialogBuilder.setCancelable(true);
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_user_bonus, null);

        TextView subTitleText = (TextView) layout.findViewById(R.id.userBonusSubTitle);
        subTitleText.setTypeface(AioApplication.instance.getTypeface());

        TextView valueText = (TextView) layout.findViewById(R.id.userBonusValue);
        valueText.setTypeface(AioApplication.instance.getTypeface());
        valueText.setText(String.format(context.getString(R.string.user_bonus_content), bonusDays));

        alertDialogBuilder.setView(layout);
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialogBuilder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                useBonus(context);
            }
        });

        // Checked just before create and show, because showing a dialog on a finishing activity
        // can throw.
        if(!((Activity)context).isFinishing()){
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Only a reply whose res equals "ok", in any letter case, stores userExpire as the new expiry
     * time and shows a toast. A null reply or any other res is ignored, and a missing key is
     * logged.
     */
    protected static void useBonus(final Context context){
        ApiRequests.requestBonusUsage(new ResponseHandler(new ResponseHandler.JsonCallback() {
            @Override
            public void onJson(final JSONObject jsonObject) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try{
                            if(jsonObject != null && jsonObject.getString("res").equalsIgnoreCase("ok")){
                                long expireTime = jsonObject.getLong("userExpire");
                                AioApplication.setExpireTime(expireTime);
                                Toast.makeText(context, R.string.reward_accepted, Toast.LENGTH_SHORT).show();
                            }
                        }catch (JSONException ex){
                            Log.e("UserBonusUtils", "useBonus error", ex);
                        }
                    }
                };
                mainHandler.post(runnable);
            }
        }));
    }
}
