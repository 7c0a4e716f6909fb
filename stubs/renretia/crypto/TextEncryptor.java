// Stand-in for the host framework's TextEncryptor: jasypt's.
package renretia.crypto;

public interface TextEncryptor extends org.jasypt.util.text.TextEncryptor {
}
