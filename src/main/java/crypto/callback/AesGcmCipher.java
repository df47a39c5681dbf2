/*
 * Decrypts a Base64 string whose decoded bytes hold a 12-byte AES-GCM nonce followed by the
 * ciphertext and its tag. The bytes are split into nonce and ciphertext, the cipher is set up with
 * a 16-byte key chosen by the KeyConfig.useAltKey flag and a 128-bit tag length, and the plaintext
 * is returned as a string.
 */
package crypto.callback;

import android.os.Build;
import android.util.Base64;

import androidx.annotation.RequiresApi;

import app.data.KeyConfig;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesGcmCipher {
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static String decrypt(String stringToDecrypt) throws InvalidAlgorithmParameterException,
            NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        byte[] decodedString = Base64.decode(stringToDecrypt, Base64.NO_WRAP);
        // the first 12 bytes hold the GCM nonce, the rest is the ciphertext
        byte[] iv = new byte[12];
        // Input shorter than 12 decoded bytes makes this length negative and throws
        // NegativeArraySizeException; a 40-byte input leaves 28 bytes here, of which GCM reads the
        // last 16 as the tag.
        byte[] decrypted = new byte[decodedString.length - 12];
        System.arraycopy(decodedString, 0, iv, 0, 12);
        System.arraycopy(decodedString, 12, decrypted, 0, decrypted.length);

        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The key is the first 16 characters of the chosen string encoded as UTF-8, which gives 16
        // bytes, a 128-bit AES key, when those characters are single-byte.
        final SecretKeySpec key = new SecretKeySpec(
                (KeyConfig.useAltKey ? "AES_KEY_PLACEHOLDER_PRIMARY" : "AES_KEY_PLACEHOLDER_SECONDARY")
                        .substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES"
        );
        // doFinal checks the 128-bit tag and throws AEADBadTagException, a BadPaddingException,
        // when the data or key do not match.
        final GCMParameterSpec spec = new GCMParameterSpec(128, iv);
        cipher.init(Cipher.DECRYPT_MODE, key, spec);
        // The plaintext bytes are decoded with the platform default charset.
        return new String(cipher.doFinal(decrypted));
    }
}
