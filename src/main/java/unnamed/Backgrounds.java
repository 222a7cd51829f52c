package unnamed;

// The listener of an InputForm: its caller implements it.
public interface Backgrounds {

    /**
     * Gets the typed text when the form is confirmed; cancel() takes none.
     */
    void accept(String text);

    void cancel();
}
