/*
 * ViewPager adapter for a fixed five-page guide. Each page inflates nfc_guide_page and shows the
 * step image matching its position. Pages are removed from the container when the pager destroys
 * them.
 */
package com.eldetra.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

class NFCGuidePageAdapter extends PagerAdapter {
	Context mContext;
	LayoutInflater inflater;

	public NFCGuidePageAdapter(Context context) {
		mContext = context;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// The count must match the five position branches in instantiateItem; a larger count would
		// produce pages with no image set.
		return 5;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page View itself as the key object, so a view belongs to a
		// page exactly when it equals that object.
		return object.equals(view);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The page is inflated with a null parent and added to the container by hand below.
		View itemView = inflater.inflate(R.layout.nfc_guide_page, null);
		ImageView imageView = (ImageView) itemView.findViewById(R.id.guide_image);

		if (position == 0) {
			imageView.setImageResource(R.mipmap.nfc_guide_step0);
		} else if (position == 1) {
			imageView.setImageResource(R.mipmap.nfc_guide_step1);
		} else if (position == 2) {
			imageView.setImageResource(R.mipmap.nfc_guide_step2);
		} else if (position == 3) {
			imageView.setImageResource(R.mipmap.nfc_guide_step3);
		} else if (position == 4) {
			imageView.setImageResource(R.mipmap.nfc_guide_step4);
		}
		container.addView(itemView, 0);

		return itemView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
