package pl.droidsonroids.gif;

/**
 * Styleable attribute arrays and their indices for GifTextureView and GifView.
 */
public final class i {

    public static final int[] GifTextureView = new int[]{
            2130837643,
            2130837659
    };

    public static final int[] GifView = new int[]{
            2130837641
    };

    /**
     * Indices into GifTextureView; they must follow the element order of that array.
     */
    public static final int GifTextureView_gifSource = 0;

    public static final int GifTextureView_isOpaque = 1;

    /**
     * Index into GifView, whose only element sits at position 0.
     */
    public static final int GifView_freezesAnimation = 0;
}
