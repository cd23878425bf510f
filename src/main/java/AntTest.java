/**
 * Prints a fixed greeting to standard output and does nothing else.
 */
public class AntTest {
	public static void main(String[] args) {
		System.out.println("hello");
	}
}
