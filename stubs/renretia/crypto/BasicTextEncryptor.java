// Stand-in for the host framework's BasicTextEncryptor: hands on to jasypt's, with the password given at construction.
package renretia.crypto;

public class BasicTextEncryptor implements TextEncryptor {

    private final org.jasypt.util.text.BasicTextEncryptor encryptor = new org.jasypt.util.text.BasicTextEncryptor();

    public BasicTextEncryptor(String password) {
        encryptor.setPassword(password);
    }

    @Override
    public String encrypt(String message) {
        return encryptor.encrypt(message);
    }

    @Override
    public String decrypt(String encryptedMessage) {
        return encryptor.decrypt(encryptedMessage);
    }
}
