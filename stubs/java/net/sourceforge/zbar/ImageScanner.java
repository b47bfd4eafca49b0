// Replacement for ZBar's net.sourceforge.zbar.ImageScanner (native code, not served): decodes the
// luminance plane of a Y800 frame with ZXing. The symbol's data is the decoded text in UTF-8.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ImageScanner {

    private final MultiFormatReader reader = new MultiFormatReader();
    private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

    /**
     * ZXing has no scan density, so settings are not kept.
     */
    public void setConfig(int symbology, int config, int value) {
    }

    /**
     * Returns the number of codes found (0 or 1); getResults then holds them.
     */
    public int scanImage(Image image) {
        List<Symbol> symbols = new ArrayList<>();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height, 0, 0, image.width, image.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            symbols.add(new Symbol(result.getText().getBytes(StandardCharsets.UTF_8)));
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            reader.reset();
        }
        results = new SymbolSet(symbols);
        return symbols.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
