/** Debug output of the game, written to the console. */
public class Log {
    static void print(String message) {
        System.out.println(message);
    }

    static void debug(String message) {
        System.out.println(message);
    }
}
