/*
 * Decrypts an EncryptedKeyInfo: the provider supplies a decryptor for the stored algorithm, the
 * encrypted bytes are streamed through it and read fully, and the plaintext is parsed as
 * DecryptedContent.
 */
package crypto;

import java.io.ByteArrayInputStream;

import io.Streams;
import operator.DecryptorProvider;
import pkcs.DecryptedContent;
import pkcs.EncryptedKeyInfo;

/**
 * 从加密数据中读取数据
 */
public class EncryptedContentReader {
    private EncryptedKeyInfo encrypted;

    public EncryptedContentReader(EncryptedKeyInfo encrypted) {
        this.encrypted = encrypted;
    }

    public DecryptedContent decrypt(DecryptorProvider decrypterProvider) throws CryptoException {
        try {
            return DecryptedContent.getInstance(Streams.readAll(
                    decrypterProvider.get(encrypted.getAlgorithm())
                            .getInputStream(new ByteArrayInputStream(encrypted.getEncryptedData()))
            ));
        } catch (Exception ex) {
            // Any failure, from decryptor lookup to parsing, becomes a CryptoException that keeps
            // the original as its cause.
            throw new CryptoException("unable to read encrypted data: " + ex.getMessage(), ex);
        }
    }
}
