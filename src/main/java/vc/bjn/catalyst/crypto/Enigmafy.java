package vc.bjn.catalyst.crypto;

/**
 * Turns an obscured string back into its plain form.
 * <p>
 * Stand-in: the obscuring scheme is not part of this code, so {@link #undo(String)} hands its
 * argument back unchanged and decodes nothing.
 */
public final class Enigmafy {

    private Enigmafy() {
    }

    /**
     * @param text the obscured text
     * @return the text, unchanged
     */
    public static String undo(String text) {
        // Returns the same reference it was given, null included.
        return text;
    }
}
