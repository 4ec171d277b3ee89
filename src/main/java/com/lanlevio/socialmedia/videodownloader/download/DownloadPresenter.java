/*
 * Resolves a pasted link into a playable video URI and a title, and reports results and failures
 * through a DownloadView. fetchVideo classifies the URL with Utils and branches: Facebook links
 * are handed to the view's web view, YouTube links go to YouTubeExtractor, Instagram links go to a
 * worker thread that scrapes the page's embedded JSON, and Twitter links go to an AsyncTask that
 * queries the Twitter API. A Twitter lookup that yields nothing falls back to techmixTry, which
 * posts an encrypted copy of the URL to a remote endpoint and reads back a JSON list of links.
 * fetchVideo shows the loader before branching, and the failure paths hide it again; most failures
 * also send a fetching_failed Analytics event carrying the URL.
 */
package com.lanlevio.socialmedia.videodownloader.download;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.lanlevio.socialmedia.videodownloader.Analytics;
import com.lanlevio.socialmedia.videodownloader.AppController;
import com.lanlevio.socialmedia.videodownloader.R;
import com.lanlevio.socialmedia.videodownloader.model.InstagramVideo;
import com.lanlevio.socialmedia.videodownloader.model.TwitterVideo;
import com.lanlevio.socialmedia.videodownloader.model.VideoLink;
import com.lanlevio.socialmedia.videodownloader.utils.FilenameUtils;
import com.lanlevio.socialmedia.videodownloader.utils.Json;
import com.lanlevio.socialmedia.videodownloader.utils.Utils;
import com.lanlevio.socialmedia.videodownloader.utils.YouTubeExtractor;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import twitter4j.ExtendedMediaEntity;
import twitter4j.MediaEntity;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.OAuth2Token;
import twitter4j.conf.ConfigurationBuilder;

public class DownloadPresenter {
	
	/**
	 * Receives every result and message, from the caller's thread as well as from the Instagram
	 * worker thread, the AsyncTask and the Volley callbacks.
	 */
	private DownloadView view;
	private Context context;
	
	public DownloadPresenter(DownloadView view, Context context) {
		this.view = view;
		this.context = context;
	}

    /**
     * Returns at once, and results arrive later through view. Any type that Utils.getVideoType
     * does not match ends with a not-supported toast and the loader hidden.
     */
    public void fetchVideo(final String url) {
		view.showLoader();

		int videoType = Utils.getVideoType(url);

		if (videoType == Utils.FACEBOOK_VIDEO) {
			view.loadUrlWebView(url);

		} else if (videoType == Utils.YOUTUBE_VIDEO) {
			String videoIdentifier = Utils.getVideoIdentifier(url);
			YouTubeExtractor yt = new YouTubeExtractor(videoIdentifier);
			yt.startExtracting(new YouTubeExtractor.YouTubeExtractorListener() {
				@Override
				public void onSuccess(YouTubeExtractor.YouTubeExtractorResult result) {
					// A successful extraction with no video URI is treated as a failure, so it
					// gets the same toast, analytics event and hideLoader.
					if (result.getVideoUri() != null) {
						view.setVideoTitle(result.getTitle());
						view.setVideoURI(result.getVideoUri());
					} else {
						onFailure(null);
					}
				}

				@Override
				public void onFailure(Error error) {
					view.showToastMessage(context.getString(R.string.fetching_video_failure));
					Bundle params = new Bundle();
					params.putString("content_type", url);
					Analytics.sendEvent(context, "fetching_failed", params);
					view.hideLoader();
				}
			});

		} else if (videoType == Utils.TWITTER_VIDEO) {
			new GetTwitterVideo(url).execute();

		} else if (videoType == Utils.INSTAGRAM_VIDEO) {
			getInstagramVideo(url);

		} else {
			view.showToastMessage(context.getString(R.string.not_supported_url));
			view.hideLoader();
		}
    }

	/**
	 * Runs on a new thread because Jsoup.connect(...).get() blocks on network I/O. It finds the
	 * script whose text contains window._sharedData, strips the assignment and the semicolons to
	 * leave one JSON object, and then walks entry_data.PostPage[i].graphql.shortcode_media for
	 * is_video, dimensions, video_url and the first caption edge.
	 */
	private void getInstagramVideo(final String url) {

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// This is the default failure text; it becomes Not a Video when a post is found
				// but is_video is false.
				String message = context.getString(R.string.fetching_video_failure);
				InstagramVideo instagramVideo = null;
				try {
					Document document = Jsoup.connect(url).get();
					final Elements elements = document.select("script");

					// Created before any parsing, so the final check tells success from failure by
					// the video URL, not by null.
					instagramVideo = new InstagramVideo();
					for (Element script : elements) {
						if (script.data().contains("window._sharedData")) {
							String json = script.data();
							if (json != null) {
								String key = "window._sharedData";
								// skip the key and the following " = "
								int from = json.lastIndexOf(key) + key.length() + 3;
								// count is negative only when the key sits near the very end. For
								// example, with text ending in "window._sharedData =", from is one
								// past the end, so substring would throw; the key is removed
								// instead.
								int count = json.length() - from;
								if (count < 0) {
									json = json.replace("window._sharedData", "");
								} else {
									json = json.substring(from);
								}
								json = json.replace(";</script>", "");
								// Drops every semicolon, not only the trailing one, so JSONObject
								// sees just the object literal.
								json = json.replace(";", "");
								try {
									JSONObject originalObjects = new JSONObject(json);
									if (originalObjects.has("entry_data")) {
										JSONObject originalObjectEntryData = Json.getJsonObject_FromJsonObject(originalObjects, "entry_data");
										JSONArray jsonArray = Json.getJsonArray_FromJsonObject(originalObjectEntryData, "PostPage");
										if (jsonArray != null) {
											// Each entry with is_video true writes into the same
											// instagramVideo, so when there are several, the last
											// such entry wins.
											for (int i = 0; i < jsonArray.length(); i++) {
												JSONObject object = Json.getJsonObject_FromJsonArray(jsonArray, i);
												if (object != null) {
													JSONObject graphql = Json.getJsonObject_FromJsonObject(object, "graphql");
													object = Json.getJsonObject_FromJsonObject(graphql, "shortcode_media");

													// Dimensions
													JSONObject dimensions = Json.getJsonObject_FromJsonObject(object, "dimensions");
													if (Json.getBoolean_FromJsonObject(object, "is_video")) {

														instagramVideo.setWidth(Json.getInteger_FromJsonObject(dimensions, "width"));
														instagramVideo.setHeight(Json.getInteger_FromJsonObject(dimensions, "height"));
														instagramVideo.setVideoUrl(Json.getString_FromJsonObject(object, "video_url"));

														// Caption
														JSONObject objectEdgeMediaToCaption = Json.getJsonObject_FromJsonObject(object, "edge_media_to_caption");
														JSONArray jsonArrayCaption = Json.getJsonArray_FromJsonObject(objectEdgeMediaToCaption, "edges");
														// Only the caption edge at index 0 becomes the
														// title; later edges are skipped.
														for (int captionNumber = 0; captionNumber < jsonArrayCaption.length(); captionNumber++) {
															if (captionNumber == 0) {
																JSONObject objectCaption = Json.getJsonObject_FromJsonArray(jsonArrayCaption, captionNumber);
																objectCaption = Json.getJsonObject_FromJsonObject(objectCaption, "node");
																String Caption = Json.getString_FromJsonObject(objectCaption, "text");
																instagramVideo.setTitle(Caption);
															}
														}

													} else {
														message = "Not a Video";
													}
												}
											}
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Success needs a non-empty video URL. Exceptions caught above fall through to
				// here and count as failures with the current message.
				if (instagramVideo != null && instagramVideo.getVideoUrl() != null && !instagramVideo.getVideoUrl().isEmpty()) {
					view.setVideoTitle(instagramVideo.getTitle());
					view.setVideoURI(Uri.parse(instagramVideo.getVideoUrl()));

				} else {
					view.showToastMessage(message);
					Bundle params = new Bundle();
					params.putString("content_type", url);
					Analytics.sendEvent(context, "fetching_failed", params);
				}
				// Runs on both outcomes.
				view.hideLoader();
			}
		});

		thread.start();
	}

	/**
	 * Looks up the tweet whose id is the last path segment of url, using application-only OAuth2,
	 * and picks the mp4 variant with the highest bitrate. A null result makes onPostExecute fall
	 * back to techmixTry.
	 */
	private class GetTwitterVideo extends AsyncTask<Void, Void, TwitterVideo> {

		private String url;

		GetTwitterVideo(String url) {
			this.url = url;
		}

		@Override
		protected TwitterVideo doInBackground(Void... params) {
			try {
				URL u = new URL(url);
				String[] parts = u.getPath().split("/");
				// A path such as /user/status/123 splits into ["", "user", "status", "123"], which
				// gives 123 as the id. A last segment that is not a number makes parseLong throw,
				// and the NumberFormatException catch below handles it.
				if (parts.length > 0) {
					String statusId = parts[parts.length - 1].trim();
					String videoUrl = "";
					ConfigurationBuilder builder = new ConfigurationBuilder();
					builder.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY").setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET")
							.setApplicationOnlyAuthEnabled(true);

					try {
						// A first factory holding only the consumer credentials fetches a bearer
						// token. A second configuration carries that token for the showStatus
						// call.
						OAuth2Token token = new TwitterFactory(builder.build()).getInstance().getOAuth2Token();
						ConfigurationBuilder authorizedBuilder;
						if (token != null) {
							authorizedBuilder = new ConfigurationBuilder();
							authorizedBuilder.setApplicationOnlyAuthEnabled(true);

							authorizedBuilder.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY");
							authorizedBuilder.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");

							authorizedBuilder.setOAuth2TokenType(token.getTokenType());
							authorizedBuilder.setOAuth2AccessToken(token.getAccessToken());

							Twitter twitter = new TwitterFactory(authorizedBuilder.build()).getInstance();
							twitter4j.Status status = twitter.showStatus(Long.parseLong(statusId));
							MediaEntity[] mediaEntities = status.getMediaEntities();
							// Holds the media URL of the last entity after the loop, and that URL
							// becomes the thumbnail.
							String mediaEntityMediaUrl = "";
							for (MediaEntity mediaEntity : mediaEntities) {
								mediaEntityMediaUrl = mediaEntity.getMediaURL();
								String mediaUrl = mediaEntityMediaUrl;
								if (mediaUrl.contains("tweet_video_thumb"))
									mediaUrl = "https://pbs.twimg.com/tweet_video/" + FilenameUtils.getBaseName(mediaUrl) + ".mp4";
								if (mediaUrl.contains("ext_tw_video_thumb")) {
									ExtendedMediaEntity[] extendedMediaEntities = status.getExtendedMediaEntities();
									// maxBitrate starts at 0, so a variant must report a positive
									// bitrate to be chosen. For example, mp4 variants at 832000
									// and 2176000 leave the 2176000 URL.
									int maxBitrate = 0;
									// pick the mp4 variant with the highest bitrate
									for (ExtendedMediaEntity extendedMediaEntity : extendedMediaEntities)
										for (ExtendedMediaEntity.Variant variant : extendedMediaEntity.getVideoVariants()) {
											if (variant.getUrl().contains(".mp4") && variant.getBitrate() > maxBitrate) {
												videoUrl = variant.getUrl();
												maxBitrate = variant.getBitrate();
												Log.i("Media Entity: ", videoUrl + ": " + videoUrl);
											}
											Log.i("vars: ", variant.getUrl());
										}
								}
							}
							// An empty videoUrl means no extended mp4 variant matched. Null is
							// then returned so that onPostExecute falls back.
							if (!videoUrl.isEmpty()) {
								TwitterVideo video = new TwitterVideo();
								video.setImageUrl(mediaEntityMediaUrl);
								video.setUrl(videoUrl);
								String text = status.getText();
								text = text.substring(0, status.getText().indexOf("https://"));
								text = text.replaceAll("[#|?*<\":>+\\[\\]/']", " ");
								text = text.replaceAll("\n", "");
								video.setTitle(text);
								video.setDescription(status.getText());
								return video;
							}
						}
					} catch (TwitterException e) {
						// Each failure path shows a toast and falls through to return null, which
						// still sends control into the fallback.
						e.printStackTrace();
						view.showToastMessage(context.getString(R.string.fetching_video_failure));
					} catch (NumberFormatException e) {
						e.printStackTrace();
						view.showToastMessage(context.getString(R.string.fetching_video_failure));
					} catch (Exception e) {
						e.printStackTrace();
						view.showToastMessage(context.getString(R.string.fetching_video_failure));
					}
				} else
					view.showToastMessage(context.getString(R.string.fetching_video_failure));
			} catch (MalformedURLException e) {
				e.printStackTrace();
				view.showToastMessage(context.getString(R.string.fetching_video_failure));
			}
			return null;
		}

		@Override
		protected void onPostExecute(TwitterVideo twitterVideo) {
			super.onPostExecute(twitterVideo);
			if (twitterVideo != null) {
				List<VideoLink> videoLinks = new ArrayList<>();
				VideoLink videoLink = new VideoLink();
				videoLink.setUrl(twitterVideo.getUrl());
				videoLink.setExt("mp4");
				videoLink.setResolution("SD");
				videoLink.setParentVideo(twitterVideo);
				videoLinks.add(videoLink);
				twitterVideo.setVideoLinks(videoLinks);

				view.setVideoTitle(twitterVideo.getTitle());
				view.setVideoURI(Uri.parse(twitterVideo.getUrl()));
				view.hideLoader();

			} else {
				try {
					techmixTry(url);
				} catch (Exception e) {
					e.printStackTrace();
					view.showToastMessage(context.getString(R.string.fetching_video_failure));
					view.hideLoader();
				}
			}
		}
	}

	/**
	 * Encrypts url with a freshly generated Blowfish key, then posts the Base64 ciphertext
	 * together with the Base64 key as form fields, so the receiver can decrypt with the key it is
	 * sent. On success the response JSON carries a result array of videos, each with thumbnail,
	 * title, fulltitle and a urls array of url, ext and resolution.
	 */
	private void techmixTry(final String url) throws Exception {

		SecretKey key = KeyGenerator.getInstance("Blowfish").generateKey();

		Cipher cipher = Cipher.getInstance("Blowfish");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] byteSource = cipher.doFinal(url.getBytes(Charset.forName("utf-8")));
		cipher.init(Cipher.DECRYPT_MODE, key);

		final Map<String, String> params = new HashMap<>();

		// Base64.DEFAULT inserts line breaks, and they are stripped so each form field is a single
		// line.
		params.put("text", Base64.encodeToString(byteSource, Base64.DEFAULT).replace("\n", ""));
		params.put("key", Base64.encodeToString(key.getEncoded(), Base64.DEFAULT).replace("\n", ""));
		params.put("debug", "1");

		StringRequest request = new StringRequest(Request.Method.POST, "http://techmix.club/api/dl/", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject obj = new JSONObject(response);
					List<TwitterVideo> videos = new ArrayList<TwitterVideo>();
					// A status other than success or error gives no toast but still reaches
					// hideLoader below.
					if (obj.getString("status").equals("success")) {
						JSONArray arr = obj.getJSONArray("result");
						for (int i = 0; i < arr.length(); i++) {
							JSONObject vid = arr.getJSONObject(i);
							TwitterVideo video = new TwitterVideo();
							video.setImageUrl(vid.getString("thumbnail"));
							JSONArray links = vid.getJSONArray("urls");
							ArrayList<VideoLink> vLinks = new ArrayList<VideoLink>();
							for (int j = 0; j < links.length(); j++) {
								VideoLink videoLink = new VideoLink();
								videoLink.setUrl(links.getJSONObject(j).getString("url"));
								videoLink.setExt(links.getJSONObject(j).getString("ext"));
								videoLink.setResolution(links.getJSONObject(j).getString("resolution"));
								videoLink.setParentVideo(video);
								vLinks.add(videoLink);
							}
							video.setVideoLinks(vLinks);
							video.setDescription(vid.getString("fulltitle"));
							video.setTitle(vid.getString("title"));
							videos.add(video);
						}

						try {
							// Prefers the first video's own URL, then its first link. A link whose
							// text is "null", which is what org.json's getString returns for a
							// JSON null, is rejected. An empty list makes videos.get(0) throw
							// inside this try, and that is reported as a failure.
							if (videos.size() > 0 && videos.get(0) != null && videos.get(0).getUrl() != null && !videos.get(0).getUrl().isEmpty()) {
								view.setVideoTitle(videos.get(0).getTitle());
								view.setVideoURI(Uri.parse(videos.get(0).getUrl()));

							} else if (videos.get(0).getVideoLinks() != null && videos.get(0).getVideoLinks().size() > 0 && videos.get(0).getVideoLinks().get(0) != null
									&& videos.get(0).getVideoLinks().get(0).getUrl() != null && !videos.get(0).getVideoLinks().get(0).getUrl().isEmpty()
									&& !videos.get(0).getVideoLinks().get(0).getUrl().equalsIgnoreCase("null")) {
								view.setVideoTitle(videos.get(0).getTitle());
								view.setVideoURI(Uri.parse(videos.get(0).getVideoLinks().get(0).getUrl()));
								view.hideLoader();
								// Returns early after hiding the loader itself; the other paths
								// reach the hideLoader below.
								return;

							} else {
								view.showToastMessage(context.getString(R.string.fetching_video_failure));
							}
						} catch (Exception e) {
							e.printStackTrace();
							view.showToastMessage(context.getString(R.string.fetching_video_failure));
						}

					} else if (obj.getString("status").equals("error")) {
						view.showToastMessage(context.getString(R.string.fetching_video_failure));
						Log.e("Volley Error", "Errorr");
					}

				} catch (JSONException e) {
					view.showToastMessage(context.getString(R.string.fetching_video_failure));
					Log.e("Volley Exception", e.getMessage());
					Bundle params = new Bundle();
					params.putString("content_type", url);
					Analytics.sendEvent(context, "fetching_failed", params);
				}
				view.hideLoader();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				view.showToastMessage(context.getString(R.string.fetching_video_failure));
				view.hideLoader();
				Bundle params = new Bundle();
				params.putString("content_type", url);
				Analytics.sendEvent(context, "fetching_failed", params);
			}
		}) {
			@Override
			protected Map<String,String> getParams(){
				return params;
			}
		};

		// 60-second timeout, one retry and a backoff multiplier of 1. The timeout grows by itself
		// times the multiplier, so the retry waits up to 120 seconds.
		DefaultRetryPolicy policy = new DefaultRetryPolicy(60000, 1, 1);
		request.setRetryPolicy(policy);
		AppController.getInstance().getRequestQueue().add(request);
	}
}
