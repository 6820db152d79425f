/**
 * Review input: main and run write to System.out, and run also writes one line to System.err.
 */
public class Sample {

    public static void main(String[] args) {
        System.out.println("starting");
        run(args.length);
    }

    static void run(int count) {
        for (int i = 0; i < count; i++) {
            System.out.println("item " + i);
        }
        System.err.println("done");
    }
}
