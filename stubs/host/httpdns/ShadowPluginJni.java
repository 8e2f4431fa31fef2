package httpdns;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the GCloud core's recursive-lookup config. Its tokens are its own:
 * "name-hash-base64(JSON)" (token() makes one), which decodeRecursiveConfig turns back into the
 * JSON ("" for any other text). getRecursiveConfig gives defaultToken, "" until a host sets it.
 */
@Implements(com.tencent.gcloud.httpdns.plugin.Jni.class)
public class ShadowPluginJni {
    public static volatile String defaultToken = "";

    public static String token(String name, String hash, String json) {
        return name + "-" + hash + "-" + Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    @Implementation
    protected static String decodeRecursiveConfig(String token) {
        String[] fields = token == null ? new String[0] : token.split("-");
        try {
            return fields.length == 3 ? new String(Base64.getDecoder().decode(fields[2]), StandardCharsets.UTF_8) : "";
        } catch (IllegalArgumentException notBase64) {
            return "";
        }
    }

    @Implementation
    protected static String getRecursiveConfig() {
        return defaultToken;
    }
}
