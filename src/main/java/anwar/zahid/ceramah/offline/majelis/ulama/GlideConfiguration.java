package anwar.zahid.ceramah.offline.majelis.ulama;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    /**
     * Only the decode format on the builder is changed here.
     */
    @Override
    public final void a(GlideBuilder glideBuilder) {
        // Decode images as ARGB_8888 for full quality.
        glideBuilder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
