package fonts;

import android.graphics.Typeface;

/** Handed in by the caller of DnsActionTask's default kind: receives the loaded typeface. */
public interface TypefaceCallback {
    void applyTypeface(Typeface typeface);
}
