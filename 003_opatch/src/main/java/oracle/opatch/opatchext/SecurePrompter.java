package oracle.opatch.opatchext;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

import oracle.opatch.opatchlogger.OLogger;

/**
 * Asks the user for a value on the console, hiding what is typed when the value is secret.
 */
public class SecurePrompter {

    private SecurePrompter() {
    }

    /**
     * Prints the prompt (with the default in brackets when there is one) and reads one line. A
     * hidden value is read without echo when a console is attached. An empty answer, or the end
     * of input, gives the default ("" when none). The answer itself is never logged.
     */
    public static char[] readResponse(String prompt, String defaultValue, boolean visible) {
        StringBuilder text = new StringBuilder(prompt == null ? "" : prompt);
        if (defaultValue != null && defaultValue.length() > 0) {
            text.append(" [").append(visible ? defaultValue : "****").append("]");
        }
        text.append(": ");
        OLogger.printlnOnLog("Prompting: " + text);

        char[] answer;
        Console console = System.console();
        if (console != null) {
            if (visible) {
                String line = console.readLine("%s", text.toString());
                answer = (line == null) ? null : line.toCharArray();
            } else {
                answer = console.readPassword("%s", text.toString());
            }
        } else {
            System.out.print(text);
            System.out.flush();
            answer = readLine(System.in);
        }
        if (answer == null || answer.length == 0) {
            return defaultValue == null ? new char[0] : defaultValue.toCharArray();
        }
        return answer;
    }

    /* One line from the stream, read byte by byte so nothing after it is consumed. */
    public static char[] readLine(InputStream in) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        boolean any = false;
        try {
            int c;
            while ((c = in.read()) != -1) {
                any = true;
                if (c == '\n') {
                    break;
                }
                if (c != '\r') {
                    buf.write(c);
                }
            }
        } catch (IOException e) {
            return null;
        }
        if (!any) {
            return null;
        }
        byte[] bytes = buf.toByteArray();
        CharBuffer chars = Charset.defaultCharset().decode(ByteBuffer.wrap(bytes));
        char[] out = Arrays.copyOf(chars.array(), chars.limit());
        Arrays.fill(bytes, (byte) 0);
        Arrays.fill(chars.array(), '\0');
        return out;
    }
}
