/*
 * Sends a profile update as a multipart form, using a PATCH to profile, and returns the response
 * body as a String. It can also carry an avatar image as a file part. The constructor reads
 * UpdateUserProfileParams and adds each non-null text field, plus the help-tips flag, to a
 * multi-value map. It also loads the avatar file fully into memory through getFileBytes.
 * loadDataFromNetwork then wraps the map with a multipart content type and sends it.
 */
package com.selrenix.valocloud.requests.profile;

import android.content.Context;

import com.selrenix.valocloud.model.UpdateUserProfileParams;
import com.selrenix.valocloud.requests.BaseRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class UpdateUserProfileRequest extends BaseRequest<String> {

	private static final HttpMethods HTTP_METHOD = HttpMethods.patch;
	private static final String END_POINT = "profile";

	protected final String POST_PARAM_FIRST_NAME = "first_name";
	protected final String POST_PARAM_LAST_NAME = "last_name";
	protected final String POST_PARAM_PHONE_NUMBER = "phone_number";
	protected final String POST_PARAM_LOCALE = "locale";
	protected final String POST_PARAM_SHOW_HELP_TIPS = "show_help_tips";

	private File avatar;

	/**
	 * The map mixes String values with an HttpEntity<byte[]> part, which is why the value type is
	 * Object.
	 */
	MultiValueMap<String, Object> params;

	public UpdateUserProfileRequest(Context context, UpdateUserProfileParams updateUserProfileParams)
	{
		super(String.class, context);

		params = new LinkedMultiValueMap<String, Object>();

		uriBuilder.appendEncodedPath(END_POINT);
		if (updateUserProfileParams.getFirstName()!=null) params.add(POST_PARAM_FIRST_NAME, updateUserProfileParams.getFirstName());
		if (updateUserProfileParams.getLastName()!=null) params.add(POST_PARAM_LAST_NAME, updateUserProfileParams.getLastName());
		if (updateUserProfileParams.getPhoneNumber()!=null) params.add(POST_PARAM_PHONE_NUMBER, updateUserProfileParams.getPhoneNumber());
		if (updateUserProfileParams.getLocale()!=null) params.add(POST_PARAM_LOCALE, updateUserProfileParams.getLocale());
		// Always included, as the text "true" or "false", because a boolean has no null to skip.
		params.add(POST_PARAM_SHOW_HELP_TIPS, String.valueOf(updateUserProfileParams.isShowHelpTips()));

		if (updateUserProfileParams.getAvatarFile() != null)
		{
			String name = updateUserProfileParams.getAvatarFile().getName();

			HttpHeaders fileHeader = new HttpHeaders();
			// The part name avatar and the file's own name form this part's Content-Disposition.
			// For example: form-data; name="avatar"; filename="me.jpg".
			fileHeader.setContentDispositionFormData("avatar", name);
			fileHeader.setContentType(MediaType.APPLICATION_OCTET_STREAM);

			// The whole file is read here in the constructor, on the calling thread. The bytes are
			// then held until the request is sent.
			byte[] bs = getFileBytes(updateUserProfileParams.getAvatarFile());
			HttpEntity<byte[]> fileEntity = new HttpEntity<byte[]>(bs, fileHeader);
			params.add("avatar", fileEntity);
		}
	}

	/**
	 * Returns the file content as a byte array sized from File.length(). If opening or reading
	 * throws IOException, the error is printed and null is returned.
	 */
	byte[] getFileBytes(File file){
		byte[] bytes = null;
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			// The array length is the file's size at this moment, so a 2048-byte file gives a
			// 2048-element array.
			long length = file.length();
			bytes = new byte[(int)length];

			is.read(bytes, 0, bytes.length);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// is stays null when the FileInputStream constructor throws, so close is only
			// attempted on a stream that was opened.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return bytes;
	}

	@Override
	public String loadDataFromNetwork() throws Exception {
		HttpHeaders headers = new HttpHeaders();
		// The multipart content type writes each map entry as its own part, so the avatar entity
		// keeps its own Content-Disposition and type headers.
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		HttpEntity<MultiValueMap<String, Object>> requestEntity =
				new HttpEntity<MultiValueMap<String, Object>>(params, headers);
		return doRequest(HTTP_METHOD, uriBuilder.toString(), requestEntity, String.class);
	}

	@Override
	protected String createCacheKey() {
		return null;
	}
}
