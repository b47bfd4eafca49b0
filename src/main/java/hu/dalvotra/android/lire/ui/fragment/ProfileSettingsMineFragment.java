/*
 * Lets the user view and edit their own profile. When the view is created it fetches the profile
 * from the server. The result fills the text fields and the avatar and is kept as a baseline. On
 * pause the fields are compared against that baseline, only the changed ones are sent in one
 * update, and then the current location is sent. Tapping the avatar opens a chooser that offers
 * gallery picking plus each camera app; the result becomes a square thumbnail, which is held as
 * Base64 PNG until the next pause uploads it. Name and email show inline errors when focus leaves
 * or Done is pressed.
 */
package hu.dalvotra.android.lire.ui.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.UserUtil;
import hu.dalvotra.android.lire.backend.dao.request.LocationRequest;
import hu.dalvotra.android.lire.backend.dao.request.UserUpdateRequest;
import hu.dalvotra.android.lire.backend.dao.response.UserResponse;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;
import hu.dalvotra.android.lire.ui.core.LireDialogFactory;
import hu.dalvotra.android.lire.ui.core.LireFragment;
import hu.dalvotra.android.lire.util.ImageUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProfileSettingsMineFragment extends LireFragment {

	private static final String		IMAGE_MIME_TYPE		= "image/*";
	/**
	 * Fixed external-storage path shared by the camera intents and onActivityResult; it is emptied
	 * before each chooser launch and deleted after each result is read.
	 */
	private static final File		FILE_TEMP_IMAGE		= new File(Environment.getExternalStorageDirectory(), "anglTemp.png");
	/**
	 * Request code that onActivityResult matches to recognise the chooser's result.
	 */
	private static final int		CHOOSE_IMAGE		= 0x47;
	private ImageView				thumbnail;
	private EditText				name;
	private TextView				place;
	private EditText				email;
	private EditText				website;
	private EditText				statement;
	private ImageView				badge1;
	private ImageView				badge2;
	/**
	 * Base64 PNG of the picked thumbnail. It is null until an image is chosen, and once set, every
	 * later pause sends it as the avatar.
	 */
	private String					thumbnailEncoded;
	/**
	 * Server snapshot used as the baseline for change detection. It stays null until the fetch
	 * succeeds, which makes onPause send no profile update.
	 */
	private UserResponse			userData;

	/**
	 * Opens one chooser with gallery picking as its main target and every resolved camera app as
	 * extra entries.
	 */
	private OnClickListener			thumbnailClickListener	= new OnClickListener() {
																@Override
																public void onClick(View v) {
																	List<Intent> cameraIntentList = new ArrayList<Intent>();
																	Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
																	PackageManager packageManager = getActivity().getPackageManager();
																	List<ResolveInfo> cameraResolveInfoList = packageManager.queryIntentActivities(captureIntent, 0);

																	// Each camera activity gets its own copy of the
																	// capture intent, bound to its component, so the
																	// chooser lists it as a separate entry.
																	for (ResolveInfo resolveInfo : cameraResolveInfoList) {
																		String packageName = resolveInfo.activityInfo.packageName;
																		Intent intent = new Intent(captureIntent);
																		intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName,
																				resolveInfo.activityInfo.name));
																		intent.setPackage(packageName);
																		// The camera writes its full-size photo to the temp file.
																		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(FILE_TEMP_IMAGE));
																		cameraIntentList.add(intent);
																	}

																	Intent galleryIntent = new Intent(Intent.ACTION_PICK).setType(IMAGE_MIME_TYPE);
																	Intent chooserIntent = Intent.createChooser(galleryIntent,
																			getResources().getString(R.string.profile_dialog_header));
																	chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
																			cameraIntentList.toArray(new Parcelable[] {}));
																	// The temp file from createImageTempFile, which a
																	// camera app writes, is the fallback source in
																	// onActivityResult. If nothing writes to it, it
																	// decodes to null and no avatar is set.
																	chooserIntent.putExtra(MediaStore.EXTRA_OUTPUT,
																			Uri.fromFile(createImageTempFile()));

																	// The result arrives in onActivityResult under
																	// CHOOSE_IMAGE.
																	startActivityForResult(chooserIntent, CHOOSE_IMAGE);
																}
															};

	/**
	 * The click body is empty, so tapping the achievements button has no effect.
	 */
	private OnClickListener			achievementsButtonClickListener	= new OnClickListener() {
																		@Override
																		public void onClick(View v) {

																		}
																	};

	/**
	 * Runs on blur. An empty email passes because isValidEmailFormat accepts empty input, so only
	 * a non-empty malformed value such as "abc" is flagged.
	 */
	private OnFocusChangeListener	emailFocusChangeListener		= new OnFocusChangeListener() {

																		@Override
																		public void onFocusChange(View v, boolean hasFocus) {
																			if (!hasFocus && !isValidEmailFormat(email.getText().toString())) {
																				email.setError(getResources().getString(R.string.profile_email_error_text));
																			}

																		}
																	};

	/**
	 * Name is required, so leaving the field blank shows an error on blur.
	 */
	private OnFocusChangeListener	nameFocusChangeListener			= new OnFocusChangeListener() {
																		@Override
																		public void onFocusChange(View v, boolean hasFocus) {
																			if (!hasFocus && name.getText().toString().equals("")) {
																				name.setError(getResources().getString(R.string.profile_name_error_text));
																			}
																		}
																	};

	/**
	 * Returning false leaves the event unconsumed, so the default Done handling still runs after
	 * the check.
	 */
	private OnEditorActionListener	nameEditorActionListener		= new OnEditorActionListener() {
																		@Override
																		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
																			if (actionId == EditorInfo.IME_ACTION_DONE && name.getText().toString().equals("")) {
																				name.setError(getResources().getString(R.string.profile_name_error_text));
																			}
																			return false;
																		}
																	};

	private OnEditorActionListener	emailEditorActionListener		= new OnEditorActionListener() {
																		@Override
																		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
																			if (actionId == EditorInfo.IME_ACTION_DONE && !isValidEmailFormat(email.getText().toString())) {
																				email.setError(getResources().getString(R.string.profile_email_error_text));
																			}
																			return false;
																		}
																	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_profile_settings_mine, container, false);

		thumbnail = (ImageView) layout.findViewById(R.id.thumbnail);
		thumbnail.setOnClickListener(thumbnailClickListener);

		badge1 = (ImageView) layout.findViewById(R.id.badge1);

		badge2 = (ImageView) layout.findViewById(R.id.badge2);

		name = (EditText) layout.findViewById(R.id.name);
		name.setTypeface(getRegularTypeface());
		name.setOnFocusChangeListener(nameFocusChangeListener);
		name.setOnEditorActionListener(nameEditorActionListener);

		email = (EditText) layout.findViewById(R.id.email);
		email.setTypeface(getRegularTypeface());
		email.setOnFocusChangeListener(emailFocusChangeListener);
		email.setOnEditorActionListener(emailEditorActionListener);

		website = (EditText) layout.findViewById(R.id.website);
		website.setTypeface(getRegularTypeface());

		statement = (EditText) layout.findViewById(R.id.statement);
		statement.setTypeface(getRegularTypeface());

		place = (TextView) layout.findViewById(R.id.place);
		place.setTypeface(getRegularTypeface());

		((TextView) layout.findViewById(R.id.name_tag)).setTypeface(getBoldTypeface());
		((TextView) layout.findViewById(R.id.place_tag)).setTypeface(getBoldTypeface());
		((TextView) layout.findViewById(R.id.email_tag)).setTypeface(getBoldTypeface());
		((TextView) layout.findViewById(R.id.website_tag)).setTypeface(getBoldTypeface());
		((TextView) layout.findViewById(R.id.statement_tag)).setTypeface(getBoldTypeface());
		((TextView) layout.findViewById(R.id.my_achievements_tag)).setTypeface(getBoldTypeface());

		RelativeLayout achievementsButton = (RelativeLayout) layout.findViewById(R.id.my_achievements_button);
		achievementsButton.setOnClickListener(achievementsButtonClickListener);

		// Asynchronous fetch; the edit fields stay empty until the result arrives, and a failure
		// only shows a dialog, leaving userData null.
		UserUtil.getMyProfile(new RestCallFinishListener() {

			@Override
			public void onFinish(Object result) {
				setUserData((UserResponse) result);
			}

			@Override
			public void onException(Exception e) {
				LireDialogFactory.showExceptionDialog(getActivity(), e, null);
			}
		});
		return layout;
	}

	/**
	 * Stores the snapshot before filling the fields. Any text typed before the response arrived is
	 * overwritten with the server values.
	 */
	private void setUserData(UserResponse userData) {
		this.userData = userData;
		name.setText(userData.name);
		email.setText(userData.email);
		website.setText(userData.website);
		statement.setText(userData.statement);
		place.setText(userData.location);
		ImageUtil.getInstance().displayImageUseCache(getActivity(), userData.avatarUrl, thumbnail);
	}

	/**
	 * Deletes and recreates the file so it starts empty, and a photo left from an earlier pick
	 * cannot be decoded. On IOException the trace is printed and the file is still returned.
	 */
	private File createImageTempFile() {
		if (FILE_TEMP_IMAGE.exists()) {
			FILE_TEMP_IMAGE.delete();
		}

		try {
			FILE_TEMP_IMAGE.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return FILE_TEMP_IMAGE;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a null result intent leaves the current avatar and thumbnailEncoded
		// untouched.
		if (requestCode == CHOOSE_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
			Bitmap image = null;
			try {
				try {
					// Some camera apps return a small bitmap in the "data" extra; this is tried
					// first.
					if (data.getExtras() != null) {
						Object imgObj = data.getExtras().get("data");
						if (imgObj != null) {
							image = ((Bitmap) imgObj);
						}
					}

					// Gallery picks return a content URI, which is read through the content
					// resolver.
					if (image == null && data.getData() != null) {
						image = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), data.getData());
					}

					// Last resort is the temp file a camera wrote to; an empty file decodes to
					// null.
					if (image == null && FILE_TEMP_IMAGE.exists()) {
						image = BitmapFactory.decodeFile(FILE_TEMP_IMAGE.getAbsolutePath());
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} finally {
				// The temp file is removed whether decoding succeeded or threw.
				FILE_TEMP_IMAGE.delete();
			}

			if (image == null) {
				return;
			}

			// extractThumbnail scales and centre-crops to a square. For example, an 800x600 photo
			// with a size of 200 becomes 200x200, with the wider side's edges cut off.
			int thumbnailSize = getResources().getInteger(R.integer.profile_thumbnail_dimension_pixels);
			Bitmap thumbnailBitmap = ThumbnailUtils.extractThumbnail(image, thumbnailSize, thumbnailSize);
			// Only the thumbnail is kept, so the full-size bitmap's memory is released here.
			image.recycle();
			thumbnail.setImageBitmap(thumbnailBitmap);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, and the quality argument of 100 has no effect for it.
			thumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] byteArray = baos.toByteArray();
			// Base64.DEFAULT wraps the output with line breaks. The text is uploaded with
			// extension "png" on the next pause.
			thumbnailEncoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
		}
	}

	@Override
	public void onPause() {
		// The profile update is sent before the location, and both before the superclass pause.
		updateChangedProfileItems();
		sendLocation();
		super.onPause();
	}

	/**
	 * Sends the current coordinates without a listener, so failures are not reported. Nothing is
	 * sent when the activity has no location.
	 */
	private void sendLocation() {
		LocationRequest request = new LocationRequest();
		Location gpsData = getLireActivity().getLocation();
		if(gpsData != null){
			request.latitude = gpsData.getLatitude();
			request.longitude = gpsData.getLongitude();
			UserUtil.sendMyLocation(request, null);
		}
	}

	/**
	 * Builds one request holding only the fields that differ from userData; unchanged fields stay
	 * unset.
	 */
	private void updateChangedProfileItems() {
		// only sends request if user data is loaded from server and rest response was received
		if (userData != null) {

			boolean isChanged = false;
			UserUpdateRequest request = new UserUpdateRequest();

			// check avatar
			if (thumbnailEncoded != null) {
				request.avatar = thumbnailEncoded;
				request.avatarExtension = "png";
				isChanged = true;
			}

			// check name
			String toCheck = name.getText().toString();
			// A blank name is never sent, so clearing the name field leaves the server value as it
			// is.
			if (!toCheck.equals(userData.name) && !toCheck.equals("")) {
				request.name = toCheck;
				isChanged = true;
			}

			// check email
			toCheck = email.getText().toString();
			// A cleared email is sent as "empty". A non-empty malformed value such as "a@" is
			// silently skipped, and the server keeps the old address.
			if (!toCheck.equals(userData.email)) {
				// an empty value is sent as "empty"
				if (toCheck.equals("")) {
					request.email = "empty";
					isChanged = true;
				} else if (isValidEmailFormat(toCheck)) {
					request.email = toCheck;
					isChanged = true;
				}
			}

			// check website
			toCheck = website.getText().toString();
			// Website has no format check, so any changed text, or "empty" when cleared, is sent.
			if (!toCheck.equals(userData.website)) {
				// an empty value is sent as "empty"
				if (toCheck.equals("")) {
					request.website = "empty";
				} else {
					request.website = toCheck;
				}
				isChanged = true;
			}

			// check statement
			toCheck = statement.getText().toString();
			if (!toCheck.equals(userData.statement)) {
				// an empty value is sent as "empty"
				if (toCheck.equals("")) {
					request.statement = "empty";
				} else {
					request.statement = toCheck;
				}
				isChanged = true;
			}

			// At most one update request per pause, and none when nothing changed.
			if (isChanged) {
				UserUtil.updateMyProfile(request, null);
			}

		}

	}

	private boolean isValidEmailFormat(String email) {
		return email.isEmpty() || Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

}
