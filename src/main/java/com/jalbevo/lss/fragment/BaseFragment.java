/*
 * Base screen that captures camera photos as removable thumbnails, downloads remote images on tap,
 * and shows success or failure dialogs. onAttach requires the host to implement all three listener
 * interfaces, and onDetach clears them. Capture runs accessCamera, the permission check (possibly
 * resumed by onRequestPermissionsResult), the camera activity, onActivityResult and then addImage,
 * which keeps bitmaps and the thumbnails in imageContainer in step. Subclasses must set
 * imageContainer before capturing or calling proxyImage; images() turns the kept bitmaps into
 * upload descriptors.
 */
package com.jalbevo.lss.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatDialog;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalbevo.lss.R;
import com.jalbevo.lss.to.ImageDetails;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.HttpUtils;
import com.jalbevo.lss.utils.JsonUtils;
import com.jalbevo.lss.utils.LoggerUtils;
import com.jalbevo.lss.utils.SessionUtils;
import com.jalbevo.lss.utils.StringUtils;
import com.jalbevo.lss.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONObject;

public abstract class BaseFragment extends Fragment {

	/**
	 * Captured images in capture order; the close icon removes entries, so this only holds images
	 * still on screen.
	 */
	protected final List<Bitmap>	bitmaps 			= new ArrayList<Bitmap>();
	/**
	 * The three listeners are set in onAttach and nulled in onDetach.
	 */
	protected ProcessListener 		listener			= null;
	protected ViewCompleteListener 	viewListener		= null;
	protected ImageClickListener	imageListener		= null;
	/**
	 * Each child is one thumbnail wrapper; its child count is what caps further captures.
	 */
	protected ViewGroup 			imageContainer;
	/**
	 * Shared as both the permission request code and the activity request code; the two arrive
	 * through different callbacks.
	 */
	protected static final int		REQUEST_CAMERA		= 1;
	private static final int		MAX_IMAGE_UPLOADS	= 10;

	protected void accessCamera() {

		// Logging a fresh Exception records the caller's stack trace.
		if (imageContainer == null) {

			LoggerUtils.log(getClass().getSimpleName(), "Opening camera but no container", new Exception());
			return;
		}

		// The cap counts every child, including download placeholders added by proxyImage; at 10
		// children the call does nothing.
		if (mayRequestCamera() && imageContainer.getChildCount() < MAX_IMAGE_UPLOADS) {

			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
			return;
		}
	}

	/**
	 * Returns true only when already granted; otherwise it asks and returns false, and the flow
	 * resumes in onRequestPermissionsResult.
	 */
	protected boolean mayRequestCamera() {

		if (getContext().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

			return true;
		}
		requestPermissions(new String[] { Manifest.permission.CAMERA },	REQUEST_CAMERA);
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(requestCode == REQUEST_CAMERA) {

			// Only a single granted result restarts the capture; a denial or an empty result, as
			// when the dialog is dismissed, does nothing.
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				accessCamera();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// ACTION_IMAGE_CAPTURE without an output file returns a small bitmap in the "data" extra;
		// a cancelled capture is skipped.
		if(requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {

			addImage((Bitmap)data.getExtras().get("data"));
		}
	}

	/**
	 * Wraps the photo and a 50x50 close icon in one RelativeLayout so the icon can sit on the
	 * photo's top-right corner.
	 */
	private void addImage(Bitmap image) {

		bitmaps.add(image);

		RelativeLayout container = new RelativeLayout(getContext());
		container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		container.setGravity(Gravity.CENTER);

		ImageView addedImage = new ImageView(getContext());
		addedImage.setImageBitmap(image);
		addedImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addedImage.setPadding(10, 0, 0, 0);
		addedImage.setOnClickListener(view -> imageListener.zoom(image));
		// The ALIGN_TOP and ALIGN_RIGHT rules below need an id on the photo, so its hash code is
		// used.
		addedImage.setId(addedImage.hashCode());

		ImageView close = ViewUtils.imageView(getContext(), R.mipmap.ic_close);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(50, 50);
		params.addRule(RelativeLayout.ALIGN_TOP, addedImage.getId());
		params.addRule(RelativeLayout.ALIGN_RIGHT, addedImage.getId());
		close.setLayoutParams(params);
		// Removing the wrapper and the bitmap together keeps bitmaps matching the visible
		// thumbnails.
		close.setOnClickListener(view -> {

			imageContainer.removeView(container);
			bitmaps.remove(image);
		});

		container.addView(addedImage);
		container.addView(close);
		imageContainer.addView(container);
	}

	protected List<ImageDetails> images() {

		// Names come from list positions: three bitmaps give image-0.png to image-2.png, and after
		// a removal the rest are renumbered on the next call.
		return IntStream.range(0, bitmaps.size()).mapToObj(index -> new ImageDetails(StringUtils.toString(bitmaps.get(index)),
				"image-" + index + ".png", "image/png")).collect(Collectors.toList());
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {

		// onAttach runs before the view exists, so viewListener is already set when the root view
		// is forwarded.
		viewListener.onFragmentViewComplete(view);
	}

	@SuppressWarnings("ConstantConditions")
	private void updateImage(ImageView imageView, JSONObject image) {

		try {

			// Text after the first comma is decoded, dropping any prefix such as
			// "data:image/png;base64,"; with no comma indexOf gives -1, so the start is 0 and the
			// whole string is kept.
			String imageString = image.getJSONObject("data").getString("content");
			byte[] imageBytes = Base64.decode(imageString.substring(imageString.indexOf(",") + 1), Base64.DEFAULT);
			final Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
			imageView.setColorFilter(null);
			imageView.setImageBitmap(bitmap);
			// Uses the same 150x150 size as the placeholder from proxyImage; the tint is cleared
			// so the photo shows in its own colours.
			imageView.setLayoutParams(new LinearLayout.LayoutParams(150, 150));
			imageView.setOnClickListener(view -> imageListener.zoom(bitmap));
		} catch (Exception ex) {

			Log.e(getClass().getSimpleName(), "Error while parsing image", ex);
			LoggerUtils.log(getClass().getSimpleName(), ex);
			// Missing JSON keys or bad Base64 land here and show the close icon instead.
			imageView.setImageResource(R.mipmap.ic_close);
		}
	}

	protected void proxyImage(String imageId) {

		// Adds a tinted download icon as a placeholder; nothing is fetched until the user taps it.
		LinearLayout container = new LinearLayout(getContext());
		container.setLayoutParams(new ViewGroup.LayoutParams(150, 150));
		container.setGravity(Gravity.CENTER);

		final ImageView imageView = ViewUtils.imageView(getContext(), R.drawable.ic_cloud_download, 35);
		imageView.setColorFilter(getResources().getColor(R.color.app_dark_grey, null));
		// The thread pool executor lets several fetches run at once rather than one after another.
		imageView.setOnClickListener(view -> new FetchImage(imageView, imageId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));

		container.addView(imageView);
		imageContainer.addView(container);
	}

	protected void successPopup(String message, DialogInterface.OnDismissListener onSuccess) {

		ViewGroup parent    = (ViewGroup)getView();
		Context context     = getContext();
		String success      = getResources().getString(R.string.success);
		// The title comes from resources and the footer button reads "Done"; the dismiss listener
		// goes to ViewUtils.dialog.
		View dialogView     = ViewUtils.popupDisplay(context, getLayoutInflater(), parent, R.mipmap.ic_check, R.drawable.dialog_green_background, new String[] { success, message }, "Done");
		AppCompatDialog dialog  = ViewUtils.dialog(context, dialogView, onSuccess);
		ViewGroup footer        = dialogView.findViewById(R.id.footer);
		// The first footer child is treated as the action button, restyled green, and made to
		// dismiss the dialog.
		View footerAction       = footer.getChildAt(0);
		footerAction.setBackgroundResource(R.drawable.button_selector_green);
		footerAction.setOnClickListener(view -> dialog.dismiss());
		dialog.show();
	}

	public void failurePopup(String message, DialogInterface.OnDismissListener onFailure) {

		ViewGroup parent        = (ViewGroup)getView();
		Context context         = getContext();
		String failure          = getResources().getString(R.string.failure);
		// Same layout as successPopup, with the red style and "Try Again"; the footer button keeps
		// its default background.
		View dialogView         = ViewUtils.popupDisplay(context, getLayoutInflater(), parent, R.mipmap.ic_close, R.drawable.dialog_red_background, new String[] { failure, message }, "Try Again");
		AppCompatDialog dialog  = ViewUtils.dialog(context, dialogView, onFailure);
		ViewGroup footer        = dialogView.findViewById(R.id.footer);
		View footerAction       = footer.getChildAt(0);
		footerAction.setOnClickListener(view -> dialog.dismiss());
		dialog.show();
	}

	@Override
	public void onAttach(Context context) {

		super.onAttach(context);

		// The checks run in order, and the first missing interface throws, so a host lacking any
		// one of them cannot attach this fragment.
		if(context instanceof ProcessListener) {

			listener = (ProcessListener)context;
		}
		else {

			throw new RuntimeException(context.toString() + " must implement ProcessListener");
		}

		if(context instanceof ViewCompleteListener) {

			viewListener = (ViewCompleteListener)context;
		}
		else {

			throw new RuntimeException(context.toString() + " must implement ViewCompleteListener");
		}

		if(context instanceof ImageClickListener) {

			imageListener = (ImageClickListener)context;
		}
		else {

			throw new RuntimeException(context.toString() + " must implement ImageClickListener");
		}
	}

    @Override
    public void onDetach() {

        super.onDetach();
        // Dropping the references keeps the fragment from holding its former host after detaching.
        listener        = null;
        viewListener    = null;
        imageListener   = null;
    }

	/**
	 * Empty hook that subclasses can override to receive JSON parameters.
	 */
	public void update(JSONObject params) {

	}

	/**
	 * Downloads one image by id and puts it into the placeholder that was tapped.
	 */
	private class FetchImage extends AsyncTask<Void, Void, Map<String, String>> {

		private final ImageView view;
		private final String    imageId;

		FetchImage(ImageView view, String imageId) {

			this.view       = view;
			this.imageId    = imageId;
		}

		@Override
		public void onPreExecute() {

			view.setImageResource(R.drawable.ic_progress_clock);
			// Removing the click listener stops a second tap from starting another fetch while
			// this one runs.
			view.setOnClickListener(null);
		}

		@Override
		protected Map<String, String> doInBackground(Void... params) {

			// Runs off the main thread and requests the images endpoint plus "/" and the id, with
			// the session user.
			return HttpUtils.getRequest(Constants.EndPoints.IMAGES_URL + "/" + imageId, SessionUtils.getUser(getContext()));
		}

		@SuppressWarnings("ConstantConditions")
		@Override
		public void onPostExecute(Map<String, String> response) {

			String responseContent  = response.get("result");
			// Success needs both the transport status "success" and a body that
			// JsonUtils.isSuccess accepts; otherwise the close icon is shown and the id is logged.
			boolean successful      = "success".equals(response.get("status")) && JsonUtils.isSuccess(responseContent);

			if(successful) {

				updateImage(view, JsonUtils.parseJson(responseContent));
			}
			else {

				view.setImageResource(R.mipmap.ic_close);
				LoggerUtils.log(getClass().getSimpleName(), LoggerUtils.Type.INFO, "Image not identified: [ " + imageId + " ]");
			}
		}
	}

	public interface ProcessListener {

		void onProcessStart();
		void onProcessFailure();
		void onProcessComplete();
	}

	public interface ViewCompleteListener {

		void onFragmentViewComplete(@NonNull View fragmentView);
	}

	/**
	 * zoom receives the tapped bitmap, whether captured or downloaded.
	 */
	public interface ImageClickListener {

		void zoom(Bitmap image);
		void shrink();
	}
}
