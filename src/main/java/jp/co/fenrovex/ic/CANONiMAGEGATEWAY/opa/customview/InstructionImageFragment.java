/*
 * Page fragment that shows one image, looked up by its URL in NetImageCache, centred in a
 * LinearLayout that fills the page.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public final class InstructionImageFragment extends Fragment {

    public static final String EXTRA_IMAGE_URL = "EXTRA_IMAGE_URL";

    /**
     * 本フラグメントのインスタンス生成メソッド。
     * 
     * @param imageUrl イメージURL
     * @return フラグメント
     */
    public static InstructionImageFragment newInstance(String imageUrl) {
        // Build it through this method rather than the constructor, so the URL lives in the
        // arguments that onCreateView reads and is kept when the fragment is recreated.
        final InstructionImageFragment f = new InstructionImageFragment();

        final Bundle args = new Bundle();
        args.putString(EXTRA_IMAGE_URL, imageUrl);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView v = new ImageView(getActivity());
        // Only reads the cache and never downloads. An image not yet stored through setImage gives
        // null, and the page shows an empty ImageView.
        Bitmap image = NetImageCache.getImage(getArguments().getString(EXTRA_IMAGE_URL));
        v.setImageBitmap(image);

        LinearLayout llParent = new LinearLayout(getActivity());
        llParent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Centre gravity keeps the image in the middle of the page whatever its size.
        llParent.setGravity(Gravity.CENTER);

        llParent.addView(v);

        return llParent;
    }

}
