/* Stand-in for the outside 3DS SDK, which no registry serves: only the members this project calls. */
package com.wibmo.threeds2.sdk.impl;

import android.app.Activity;
import android.os.Build;
import android.util.Base64;
import com.wibmo.threeds2.sdk.ThreeDS2Service;
import com.wibmo.threeds2.sdk.Transaction;
import com.wibmo.threeds2.sdk.cfg.BottomSheetButtonCustomization;
import com.wibmo.threeds2.sdk.cfg.ButtonCustomization;
import com.wibmo.threeds2.sdk.cfg.ConfigParameters;
import com.wibmo.threeds2.sdk.cfg.Severity;
import com.wibmo.threeds2.sdk.cfg.UiCustomization;
import com.wibmo.threeds2.sdk.cfg.Warning;
import com.wibmo.threeds2.sdk.error.InvalidInputException;
import com.wibmo.threeds2.sdk.error.SDKRuntimeException;
import com.wibmo.threeds2.sdk.pojo.AuthenticationRequestParameters;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * initialize checks the UI customisation as the real SDK does (colours "#RRGGBB" or "#AARRGGBB",
 * font and text case names of its own enums), then refuses every licence key: the licence check
 * stays in force, and no key is read.
 * createTransaction makes real authentication parameters: fresh UUIDs, the device data, and an EC
 * P-256 ephemeral key pair from the JDK.
 */
public class WibmoThreeDS2ServiceImpl implements ThreeDS2Service {
    private static final String SDK_REFERENCE_NUMBER = "3DS_STAND_IN_SDK";
    private final String sdkAppID = UUID.randomUUID().toString();

    @Override
    public void initialize(Activity activity, ConfigParameters configParameters, String locale,
                           UiCustomization uiCustomization) {
        if (uiCustomization != null) {
            check(uiCustomization);
        }
        // The real SDK returns normally once it accepts a valid licence key; this stub throws on
        // every call. Because the customisation check runs first, a bad colour or name fails with
        // its own message, and a well-formed customisation still ends in this licence error.
        throw new InvalidInputException("Invalid licence key: the 3DS SDK refused to initialise");
    }

    @Override
    public List<Warning> getWarnings() {
        List<Warning> warnings = new ArrayList<>();
        if (Build.FINGERPRINT == null || Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("robolectric")) {
            warnings.add(new Warning("SW02", "An emulator is being used to run the App.", Severity.HIGH));
        }
        return warnings;
    }

    @Override
    public Transaction createTransaction(String directoryServerID, String messageVersion) {
        if (directoryServerID == null || messageVersion == null) {
            throw new InvalidInputException("Directory server id and message version are required");
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            ECPublicKey key = (ECPublicKey) generator.generateKeyPair().getPublic();
            JSONObject jwk = new JSONObject().put("kty", "EC").put("crv", "P-256")
                    .put("x", coordinate(key.getW().getAffineX())).put("y", coordinate(key.getW().getAffineY()));
            JSONObject device = new JSONObject().put("DV", "1.0").put("DS", directoryServerID).put("MV", messageVersion)
                    .put("DD", new JSONObject().put("C001", "Android").put("C002", Build.MODEL)
                            .put("C003", Build.VERSION.RELEASE).put("C004", Build.MANUFACTURER));
            return new Transaction(new AuthenticationRequestParameters(UUID.randomUUID().toString(),
                    base64Url(device.toString().getBytes(StandardCharsets.UTF_8)), jwk.toString(), sdkAppID,
                    SDK_REFERENCE_NUMBER));
        } catch (GeneralSecurityException | JSONException e) {
            throw new SDKRuntimeException("Could not create the transaction: " + e.getMessage());
        }
    }

    private static void check(UiCustomization ui) {
        for (ButtonCustomization button : ui.buttonCustomizations.values()) {
            checkColours(button.backgroundColor, button.textColor, button.resendTextColor);
            checkName(UiCustomization.ButtonTextTransformType.class, button.textTransform);
        }
        if (ui.toolbarCustomization != null) {
            checkColours(ui.toolbarCustomization.backgroundColor, ui.toolbarCustomization.textColor);
            checkName(UiCustomization.FontType.class, ui.toolbarCustomization.textFontName);
        }
        if (ui.labelCustomization != null) {
            checkColours(ui.labelCustomization.headingTextColor, ui.labelCustomization.textColor);
            checkName(UiCustomization.FontType.class, ui.labelCustomization.headingTextFontName);
            checkName(UiCustomization.FontType.class, ui.labelCustomization.textFontName);
        }
        if (ui.textBoxCustomization != null) {
            checkColours(ui.textBoxCustomization.textColor, ui.textBoxCustomization.borderColor);
            checkName(UiCustomization.FontType.class, ui.textBoxCustomization.textFontName);
        }
        if (ui.bottomSheetButtonCustomization != null) {
            BottomSheetButtonCustomization sheet = ui.bottomSheetButtonCustomization;
            checkColours(sheet.backgroundColor, sheet.textColor, sheet.resendTextColor);
            checkName(UiCustomization.ButtonTextTransformType.class, sheet.textTransform);
        }
        checkName(UiCustomization.UICustomizationType.class, ui.themeType);
    }

    private static void checkColours(String... colours) {
        for (String colour : colours) {
            if (colour != null && !colour.matches("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})")) {
                throw new InvalidInputException("Invalid colour: " + colour);
            }
        }
    }

    private static <E extends Enum<E>> void checkName(Class<E> type, String name) {
        if (name != null) {
            try {
                Enum.valueOf(type, name);
            } catch (IllegalArgumentException e) {
                throw new InvalidInputException("Invalid " + type.getSimpleName() + ": " + name);
            }
        }
    }

    /** A P-256 coordinate as the 32 big-endian bytes that a JWK holds, base64url-encoded. */
    private static String coordinate(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] fixed = new byte[32];
        int length = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - length, fixed, 32 - length, length);
        return base64Url(fixed);
    }

    private static String base64Url(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
