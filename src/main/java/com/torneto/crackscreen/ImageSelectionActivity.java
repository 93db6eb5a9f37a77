/*
 * Lets the user pick one of six bundled images. Tapping or selecting a thumbnail in a Gallery
 * updates a large preview and the stored index. The caller gets that index back as the
 * IMAGE_SELECTED extra of an OK result. selectedClicked returns the result and back also calls it,
 * so leaving always reports a choice. A banner ad is built in onCreate, loaded only on Jelly Bean
 * and later, and destroyed in onDestroy.
 */
package com.torneto.crackscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ViewSwitcher;
import com.torneto.crackscreen.houseads.BannerAdHelper;
import com.torneto.crackscreen.promo.DisplayUtils;

public class ImageSelectionActivity extends Activity implements ViewSwitcher.ViewFactory,AdapterView.OnItemClickListener,AdapterView.OnItemSelectedListener {
	ImageView imageView;
	Gallery gallery;
	Context context;
	int selectedIndex;
	/**
	 * Parallel to thumbImageIds: entry i in both arrays is the same picture. The adapter count
	 * comes from this array, so both must keep the same length and order.
	 */
	public static final int[] fullImageIds = {R.drawable.brake0,
											  R.drawable.brake1,
											  R.drawable.brake2,
											  R.drawable.brake3,
											  R.drawable.brake4,
											  R.drawable.brake5};
	
	public static final int[] thumbImageIds = {R.drawable.brake0_thb,
											  R.drawable.brake1_thb,
											  R.drawable.brake2_thb,
											  R.drawable.brake3_thb,
											  R.drawable.brake4_thb,
											  R.drawable.brake5_thb};

	/**
	 * Supplies ViewSwitcher children: black-backed image views that fill their frame and scale the
	 * picture to fit inside it.
	 */
	@Override
	public View makeView() {
		ImageView iv = new ImageView(this);
		  iv.setBackgroundColor(Color.BLACK);
		  iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		  iv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		  return iv;
	}
	
	/**
	 * Back does not cancel; it returns the current index with RESULT_OK, just like the select
	 * button.
	 */
	@Override
	public void onBackPressed() {
		selectedClicked(null);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_selection);
		context = this;
		// The caller must pass an extras bundle; an absent IMAGE_SELECTED key reads as 0, the
		// first image.
		selectedIndex = getIntent().getExtras().getInt("IMAGE_SELECTED");
		
		imageView = findViewById(R.id.imageview);
		gallery = findViewById(R.id.gallery1);
		gallery.setAdapter(new ThumbnailAdapter());
		gallery.setSelection(selectedIndex);
		gallery.setOnItemClickListener(this);
		gallery.setOnItemSelectedListener(this);

		//HOUSE AD
		boolean isTablet = DisplayUtils.getScreenWidthDp(this) >= 600;
		bannerAd = new BannerAdHelper(this);
		bannerAd.setAdUnitId(getResources().getString(isTablet ? R.string.mopub_banner_tablet_id : R.string.mopub_banner_phone_id));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			bannerAd.loadAd();
		} else {
			bannerAd.setVisibility(View.GONE);
		}
	}

    private BannerAdHelper bannerAd;

	@Override
    public void onDestroy() {
        // bannerAd is created in onCreate, so this relies on onCreate having finished.
        bannerAd.destroy();
        super.onDestroy();
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Click and selection both update the index and the preview, so scrolling a thumbnail into
		// selection changes the returned value just as tapping does.
		selectedIndex = position;
		imageView.setImageResource(fullImageIds[position]);	
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		selectedIndex = position;
		imageView.setImageResource(fullImageIds[position]);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {	}
	
	@Override
	public void onResume() {
		super.onResume();
	}


	
	public class ThumbnailAdapter extends BaseAdapter {
		int backgroundResId;
		
		public ThumbnailAdapter() {
			// Reads the themed gallery item background, falling back to 1 when the attribute is
			// absent.
			TypedArray a = obtainStyledAttributes(R.styleable.Gallery1);
			backgroundResId = a.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 1);
			a.recycle();
		}
		
		@Override
		public int getCount() {
			return fullImageIds.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// Reuses a recycled view when the Gallery offers one, and resets the thumbnail and
			// background on every call so no stale image shows.
			if (convertView == null) {
				imageView = new ImageView(context);
				imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT));
			} else {
				imageView = (ImageView)convertView;
			}
			imageView.setImageResource(thumbImageIds[position]);
			imageView.setAdjustViewBounds(true);
			imageView.setBackgroundResource(backgroundResId);
			return imageView;
		}
		
	}

	/**
	 * target is not read here, which lets onBackPressed pass null.
	 */
	public void selectedClicked(View target) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("IMAGE_SELECTED",selectedIndex);
		setResult(RESULT_OK,returnIntent);    
		finish();
	}
}
