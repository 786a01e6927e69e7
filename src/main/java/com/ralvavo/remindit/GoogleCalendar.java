/*
 * Wraps Google Calendar event calls on the "primary" calendar behind an asynchronous
 * login-then-run flow. Each public operation packs its work into an Executor and passes it to
 * loginAndExecute. That method reuses the cached token and service, or first asks AccountManager
 * for an OAuth token, then runs the Executor on an AsyncExecutor background task while a progress
 * dialog is shown. Results reach the caller's ResultCallback on the UI thread. A 401 response or
 * an "Authentication error" failure invalidates the token and restarts the whole login-and-run
 * cycle, while cancelAll clears the shared isExecuting flag so pending callbacks report
 * cancellation instead of retrying.
 */
package com.ralvavo.remindit;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;

import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAccessProtectedResource;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.apache.ApacheHttpTransport;
import com.google.api.client.http.json.JsonHttpRequest;
import com.google.api.client.http.json.JsonHttpRequestInitializer;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.CalendarRequest;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;

import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

public class GoogleCalendar {
	private static final String APP_KEY = "YOUR_API_KEY";
	private static final String ACCOUNT_TYPE = "com.google";
	/**
	 * Passed as the authTokenType to getAuthToken, so the account returns an OAuth2 token scoped
	 * to calendar access.
	 */
	private static final String TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/calendar";

	private Activity activity;
	private AccountManager accountManager;
	private Account account;
	/**
	 * token and service are set together after login and cleared together on invalidation or
	 * cancel; loginAndExecute treats both being non-null as already logged in.
	 */
	private String token;
	private com.google.api.services.calendar.Calendar service;
	/**
	 * Set true at the start of every loginAndExecute and set false only by cancelAll; callbacks
	 * check it to choose between retrying and reporting onCancel.
	 */
	private boolean isExecuting;
	/**
	 * Holds only the most recent AsyncExecutor, since each execute call replaces it, so cancelAll
	 * can stop just that one.
	 */
	private AsyncExecutor currentExecutor;
	
	public GoogleCalendar(Activity activity, String accountName) {
		this.activity = activity;
		accountManager = AccountManager.get(activity);
		
		// With a null name or no matching Google account, account stays null and every later
		// operation ends in onException("Account is null!").
		if (accountName != null) {
			Account[] googleAccounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
			for (Account accout : googleAccounts) {
				if (accout.name.equals(accountName)) {
					this.account = accout;
					break;
				}
			}
		}
	}
	
	/**
	 * Work that runs on the background thread and may use service; its return value becomes the
	 * onSuccess result.
	 */
	private interface Executor {
		Object execute() throws IOException;
	}
	
	private void loginAndExecute(final Executor executor, final ResultCallback callback, final String executorMessage) {
		isExecuting = true;
		
		if (token != null && service != null) {
			execute(executor, callback, executorMessage);
		} else {
			if (account != null) {
				// Passing the activity lets the account manager show its account-access prompt if
				// needed; with a null handler the callback runs later on the main thread.
				accountManager.getAuthToken(
						account, 
						TOKEN_TYPE, 
						null, 
						activity,
						new AccountManagerCallback<Bundle>() {
							@Override
							public void run(AccountManagerFuture<Bundle> future) {
								// If cancelAll ran while the token request was pending, the result
								// is dropped and cancellation is reported.
								if (isExecuting) {
									try {
										Bundle bundle = future.getResult();
										token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
										// The service must be built after the token is stored,
										// because createService reads the token field.
										service = createService();
										execute(executor, callback, executorMessage);
									} catch (OperationCanceledException e) {
										// Канцелнул
										token = null;
										service = null;
										callback.onCancel();
									} catch (IOException e) {
										// A stale cached token can surface as this IOException, so
										// the token is dropped and the whole login is attempted
										// again with the same work.
										if (e.getMessage() != null && e.getMessage().startsWith("Authentication error")) {
											invalidateToken();
											loginAndExecute(executor, callback, executorMessage);
										} else {
											callback.onException(e);
										}
									} catch (Exception e) {
										callback.onException(e);
									}
								} else {
									callback.onCancel();
								}
							}
						}, 
						null);
			} else {
				callback.onException(new Exception("Account is null!"));
			}
		}
	}
	
	private void execute(final Executor executor, final ResultCallback callback, final String executorMessage) {
		// Wraps the caller's callback so that authentication failures from the background work
		// trigger a fresh login instead of reaching the caller.
		currentExecutor = new AsyncExecutor(activity, new ResultCallback() {
				@Override
				public void onSuccess(Object result) {
					callback.onSuccess(result);
				}
				
				@Override
				public void onException(Exception e) {
					// A 401 from the API or a TestException is treated as an expired token; other
					// errors pass straight through.
					if ((e instanceof HttpResponseException 
							&& ((HttpResponseException)e).getResponse().getStatusCode() == 401)
								|| e instanceof TestException) {
						if (isExecuting) {
							invalidateToken();
							loginAndExecute(executor, callback, executorMessage);
						} else {
							callback.onCancel();
						}
					} else {
						callback.onException(e);
					}
				}
				
				@Override
				public void onCancel() {
					callback.onCancel();
				}
			}, 
			executorMessage);
		currentExecutor.execute(executor);
	}
	
	private void invalidateToken() {
		// Invalidating makes the next getAuthToken fetch a new token rather than return the same
		// rejected one; clearing service forces a rebuild with it.
		accountManager.invalidateAuthToken(ACCOUNT_TYPE, token);
		token = null;
		service = null;
	}
	
	private com.google.api.services.calendar.Calendar createService() {
		HttpTransport transport = new ApacheHttpTransport();
		JsonFactory jsonFactory = new JacksonFactory();
		GoogleAccessProtectedResource accessProtectedResource = new GoogleAccessProtectedResource(token);
		
		return com.google.api.services.calendar.Calendar.builder(transport, jsonFactory)
			.setApplicationName("Remind It")
			.setHttpRequestInitializer(accessProtectedResource)
			.setJsonHttpRequestInitializer(new JsonHttpRequestInitializer() {
				@Override
				public void initialize(JsonHttpRequest request) {
					CalendarRequest calendarRequest = (CalendarRequest) request;
					calendarRequest.setKey(APP_KEY);
				}
			})
			.build();
	}
	
	public void login(final ResultCallback callback) {
		// The work does nothing, so a successful run only proves a token was obtained and reports
		// onSuccess(null).
		Executor executor = new Executor() {
			@Override
			public Object execute() throws IOException {
				return null;
			}
		};
		loginAndExecute(
				executor, 
				callback, 
				activity.getString(R.string.choosing_google_account));
	}
	
	public void insertEvent(final Event event, final ResultCallback callback) {
		Executor executor = new Executor() {
			@Override
			public Object execute() throws IOException {
				return service.events().insert("primary", event).execute();
			}
		};
		loginAndExecute(
				executor, 
				callback, 
				activity.getString(R.string.adding_google_calendar_event));
	}
	
	public void updateEvent(final String eventId, final Date startDate, final String summary, final ResultCallback callback) {
		Executor executor = new Executor() {
			@Override
			public Object execute() throws IOException {
				// The event is fetched first so its length is kept. For example, 10:00–11:00 moved
				// to 14:00 gives a duration of 3,600,000 ms and a new end of 15:00, and the
				// sequence is incremented.
				Event event = service.events().get("primary", eventId).execute();
				int currentSequence = event.getSequence();
				// Reads dateTime values, so the stored event must have timed start and end rather
				// than date-only ones.
				long durationInMillis = event.getEnd().getDateTime().getValue() - event.getStart().getDateTime().getValue();
				setEventData(event, startDate, durationInMillis, summary);
				event.setSequence(currentSequence + 1);
				
				return service.events().update("primary", eventId, event).execute();
			}
		};
		loginAndExecute(
				executor, 
				callback, 
				activity.getString(R.string.updating_google_calendar_event));
	}
	
	public void deleteEvent(final String eventId, final ResultCallback callback) {
		Executor executor = new Executor() {
			@Override
			public Object execute() throws IOException {
				try {
					service.events().delete("primary", eventId).execute();
				} catch (GoogleJsonResponseException e) {
					// A 410 status means the event is already gone, which is reported as a
					// successful deletion with a null result.
					if (e.getDetails().code == 410) {
						return null; // вернём успешность операции, т.к. такого события и так не существует
					} else {
						throw e;
					}
				}

				return null;
			}
		};
		loginAndExecute(
				executor, 
				callback, 
				activity.getString(R.string.deleting_google_calendar_event));
	}
	
	public void getEvents(final long updatedMin, final ResultCallback callback) {
		Executor executor = new Executor() {
			@Override
			public Object execute() throws IOException {
				Time time = new Time();
				time.set(updatedMin);
				// format3339(false) yields an RFC 3339 timestamp with time, so the listing holds
				// only events modified at or after updatedMin.
				String updatedMinISO = time.format3339(false);
				return service.events().list("primary").setUpdatedMin(updatedMinISO).execute();
			}
		};
		loginAndExecute(
				executor, 
				callback, 
				activity.getString(R.string.sync_google_calendar_events));
	}
	
	private void setEventData(Event event, Date startDate, long durationInMillis, String summary) {
		// Both ends use the device's default time zone, and the end is start plus
		// durationInMillis.
		DateTime start = new DateTime(startDate, TimeZone.getDefault());
    	event.setStart(new EventDateTime().setDateTime(start));
    	
    	Date endDate = new Date(startDate.getTime() + durationInMillis);
    	DateTime end = new DateTime(endDate, TimeZone.getDefault());
    	event.setEnd(new EventDateTime().setDateTime(end));
    	event.setSummary(summary);
	}
	
	public void insertTask(Task task, final ResultCallback callback) {
		// A task without a reminder date is never sent; the caller gets onCancel instead.
		if (task.getReminderDate() != null) {
			Event event = new Event();
	    	setEventData(
	    			event, 
	    			task.getReminderDate(), 
	    			Settings.getGoogleCalendarEventDuration(activity),
	    			task.getMainText());
	    	
	    	insertEvent(event, callback);
		} else {
			callback.onCancel();
		}
	}
	
	public void updateTask(Task task, final ResultCallback callback) {
		// The task's sync id is used directly as the calendar event id.
		updateEvent(task.getSyncId(), task.getReminderDate(), task.getMainText(), callback);
	}
	
	public interface ResultCallback {
		void onSuccess(Object result);
		void onException(Exception e);
		void onCancel();
	}
	
	/**
	 * Runs one Executor off the UI thread, shows the dialog while it runs, and turns the outcome
	 * into exactly one callback on the UI thread.
	 */
	private class AsyncExecutor extends AsyncTask<Executor, Void, Object> {
		private ProgressDialog progressDialog;
		private ResultCallback callback;
		
		public AsyncExecutor(Activity context, ResultCallback callback, String text) {
			// The dialog is shown from the constructor, so an AsyncExecutor must be created on the
			// UI thread.
			this.progressDialog = ProgressDialog.show(
					context, 
					context.getString(R.string.google_calendar_title), 
					text,
					true);
			this.callback = callback;
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}
		
		@Override
		protected Object doInBackground(Executor ... executors) {
			Object result = null;
			try {
				assert executors.length == 1;
				// Exceptions are returned as the result instead of thrown, so onPostExecute can
				// route them to onException on the UI thread.
				result = executors[0].execute();
			} catch (Exception e) {
				result = e;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			progressDialog.dismiss();
			// Any non-Exception result, including null, counts as success.
			if (result != null && result instanceof Exception) {
				callback.onException((Exception)result);
			} else {
				callback.onSuccess(result);
			}
		}

		@Override
		protected void onCancelled() {
			progressDialog.dismiss();
			callback.onCancel();
		}

		void dismissDialogAndCancel() {
			progressDialog.dismiss();
			// cancel(true) interrupts the background thread; onCancelled then dismisses the dialog
			// again and sends onCancel.
			cancel(true);
		}
	}
	
	public void cancelAll() {
		// Clearing the flag first makes any token callback or retry still in flight end in
		// onCancel.
		isExecuting = false;
		if (currentExecutor != null && !currentExecutor.isCancelled()) {
			currentExecutor.dismissDialogAndCancel();
		}
	}
}
