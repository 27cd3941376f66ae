/*
 * Synchronises locally stored session timestamps and recorded files with a REST server, and
 * refreshes the local device list from it. Each request runs in its own AsyncTask, and the steps
 * are chained through onPostExecute: the server check starts the session-start upload, that starts
 * the file upload, and that starts the session-stop upload, which closes the database. The device
 * list request stands alone. All tasks share the OperationsBD taken from the application in the
 * constructor. The check and device calls use HttpsURLConnection with a socket factory built from
 * a bundled certificate, while the uploads post multipart forms through RestTemplate.
 */
package com.cyvifen.android.http;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.cyvifen.android.bluetoothlegatt.BluetoothLeService;
import com.cyvifen.android.bluetoothlegatt.DeviceControlActivity;
import com.cyvifen.android.bluetoothlegatt.R;
import com.cyvifen.android.context.ContextApplication;
import com.cyvifen.android.context.DeviceEntity;
import com.cyvifen.android.context.FileEntity;
import com.cyvifen.android.context.SessionEntity;
import com.cyvifen.android.db.OperationsBD;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class DataPost {
	
	private static final String TAG = DeviceControlActivity.class.getSimpleName();
	
	private ContextApplication cApp;
	private Context context;
	/**
	 * Shared by every task in this instance; close() releases it at the end of the stop step.
	 */
	private OperationsBD operationsBD;
	/**
	 * HH is the 0–23 hour, so 00:30 is sent as "00:30"; the server receives this exact pattern in
	 * the "date" field.
	 */
	private SimpleDateFormat send = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	
	public DataPost(ContextApplication cApp, Context context) {
		this.cApp = cApp;
		this.context = context;
		operationsBD = cApp.getOperationsBD();
	}
	/*
	 * Установка адреса
	 */
	public String url() {
		// Each request appends its own segment to this base, such as "check", "devices",
		// "file/<session>", "start/<session>" or "stop/<session>".
		return cApp.getHttpServer("") + "/rest/ecg/";
	}
	
	/**
	 * Returns at once with null; the outcome is handled only in the task's onPostExecute. The
	 * catch covers exceptions thrown while scheduling the task.
	 */
	public ResponseEntity execHttpCheckRequest() {
		try {
			new HttpCheckRequest().execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}	

	public ResponseEntity execHttpDevicesRequest() {
		try {
			new HttpDevicesRequest().execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}	

	public ResponseEntity execHttpStartSessionRequest() {
		try {
			// The list of sessions is read on the calling thread, before the task is queued.
			new HttpSessionRequest(true).execute(operationsBD.getSessionNotSendStart());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;		
	}
	
	public ResponseEntity execHttpFileRequest() {
		try {
			// When getRecOn() is true, the query leaves out the file matching the service's
			// current session and number. Otherwise every file the database reports as unsent is
			// taken.
			new HttpFileRequest().execute(BluetoothLeService.getRecOn()
					? operationsBD.getFilesListNotSendExceptCurrent(BluetoothLeService.getSessionOn(), BluetoothLeService.getNumberOn()) :
					operationsBD.getFilesListNotSend());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;		
	}
	
	public ResponseEntity execHttpStopSessionRequest() {
		try {
			new HttpSessionRequest(false).execute(operationsBD.getSessionNotSendStop());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;		
	}
	
	/**
	 * Builds a new factory on each call. Its trust store holds only the certificate read from
	 * R.raw.ldapserverdefault, so the server must present a chain ending at that certificate.
	 */
	private SSLSocketFactory getSSLSocketFactory()  
			throws CertificateException, IOException,  
			KeyStoreException, NoSuchAlgorithmException, KeyManagementException {		
		
		// Создаем фабрику сертификатов, которые будут использоваться, для SSL handshake
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		InputStream caInput = context.getResources().openRawResource(R.raw.ldapserverdefault);		
		Certificate ca;
		try {			
			ca = cf.generateCertificate(caInput);		// Добавляем сертификаты
			System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
		} finally {
			// Closed in finally so the resource stream is released even when parsing the
			// certificate throws.
			caInput.close();
		}

		// Создаём KeyStore для загрузки сертификатов
		String keyStoreType = KeyStore.getDefaultType();
		KeyStore keyStore = KeyStore.getInstance(keyStoreType);
		// Loading with null initialises an empty store; an uninitialised KeyStore throws on
		// setCertificateEntry.
		keyStore.load(null, null);
		keyStore.setCertificateEntry("ca", ca);

		// Создаём TrustManager, который видит наш CA
		String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
		tmf.init(keyStore);

		// Создаём SSLSocketFactory, с его помощью устанавливается SSL соединение
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, tmf.getTrustManagers(), null);
		return sslContext.getSocketFactory();
	}
	
	/*
	 * Закрытие базы данных
	 */
	public void close() {
		operationsBD.close();
	}
	
	/*
	 * Асинхронная задача пересылки файла на сервер
	 * Параметр для передачи в AsyncTask - ArrayList<FileEntity>
	 * Прогресс работы в AsyncTask - Void
	 * Результат работы AsyncTask  - Void
	 */
	private class HttpFileRequest extends AsyncTask<ArrayList<FileEntity>, Void, Void> {		
    	
		/**
		 * Posts each file with its index to the endpoint for its session, one request per file,
		 * and marks each accepted file in the database.
		 */
		@Override
		protected Void doInBackground(ArrayList<FileEntity>... params) {
			
			// An empty list returns at once, but onPostExecute still runs, so the stop step is
			// still reached.
			if (params[0].size() == 0) {
				return null;
			}
			
			// Установка разделов
			MultiValueMap<String, Object> postMap = new LinkedMultiValueMap<>();
			RestTemplate restTemplate = new RestTemplate();
            List<HttpMessageConverter<?>> messageConverters = new ArrayList<>();
            messageConverters.add(new FormHttpMessageConverter());
            messageConverters.add(new StringHttpMessageConverter());
            messageConverters.add(new MappingJackson2HttpMessageConverter());
            restTemplate.setMessageConverters(messageConverters);
            
            // Закрузка файлов на сервер
			for (FileEntity fileEntity : params[0]) {
				
				// The same map is reused for every file. MultiValueMap.add appends, so without
				// this clear a second file would carry two "file" parts and two "idx" values.
				postMap.clear();		// очищаем отправляемые параметры
            	File file = new File(fileEntity.getPath());
            	postMap.add("file", new FileSystemResource(file));
			    postMap.add("idx", String.valueOf(fileEntity.getNumber()));  // добавить значение в протокол
				String result = null;
				try {
					// For a file in session 12 this posts to base + "file/12". A thrown exception
					// leaves result null, so the file stays unmarked.
					result = restTemplate.postForObject(url() + "file/" + fileEntity.getSession(), postMap, String.class);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
				
				// Пометка, что файл был переслан на сервер
				if (result != null && result.equals("1")) {
					operationsBD.updateFlagSendFile(fileEntity.getFileId(), 1);
				}
			}	
			
			return null;
		}
		
		@Override
        protected void onPostExecute(Void result) {
			Toast.makeText(cApp, R.string.synch_file_post, Toast.LENGTH_LONG).show();
			// Runs on the UI thread after the uploads, whatever their outcome, and moves the chain
			// on to the stop timestamps.
			execHttpStopSessionRequest();
		}
	}
		
	/*
	 * Асинхронная задача пересылки метки времени старта/стопа на сервер
	 * Параметры для передачи в AsyncTask - Boolean isStart
	 *                                     (true - пересылаем метку времени старта,
	 *                                      false - пересылаем метку времени стопа)
	 *                                     ArrayList<SessionEntity>
	 * Прогресс работы в AsyncTask - Void
	 * Результат работы AsyncTask  - Void
	 */
	private class HttpSessionRequest extends AsyncTask<ArrayList<SessionEntity>, Void, Void> {	
		
		/**
		 * Chooses the date sent, the endpoint segment and which send flag is updated.
		 */
		private Boolean isStart;
		public HttpSessionRequest(Boolean isStart) {
			this.isStart = isStart;
		}
		
		@Override
		protected Void doInBackground(ArrayList<SessionEntity>... params) { 
			
			if (params[0].size() == 0) {
				return null;
			}
			
			// Установка разделов
			MultiValueMap<String, Object> postMap = new LinkedMultiValueMap<>();
			RestTemplate restTemplate = new RestTemplate();
            List<HttpMessageConverter<?>> messageConverters = new ArrayList<>();
            messageConverters.add(new FormHttpMessageConverter());
            messageConverters.add(new StringHttpMessageConverter());
            messageConverters.add(new MappingJackson2HttpMessageConverter());
            restTemplate.setMessageConverters(messageConverters);
            
            // Пересылка метки времени старта/стопа
			for (SessionEntity sessionEntity : params[0]) {	
				
				postMap.clear();		// очищаем отправляемые параметры

			    // добавить значение в протокол
			    postMap.add("date", send.format(isStart 
			    		                     ? sessionEntity.getDateStart() 
			    		                     : sessionEntity.getDateStop()));
				String result = null;
				try {
					// For a start request of session 5 the target is base + "start/5"; a failure
					// is logged and result stays null.
					result = restTemplate.postForObject(url() + (isStart ? "start/" : "stop/") + sessionEntity.getSession(), postMap, String.class);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
				
				// Пометка, что время старта/стопа было переслано
				if (result != null && result.equals("1")) {
					if (isStart) {
						operationsBD.updateFlagSendStartSession(sessionEntity.getId(), 1);
				    } else {
						operationsBD.updateFlagSendStopSession(sessionEntity.getId(), 1);
					}
				}
			}
			return null;
		}
		
		@Override
        protected void onPostExecute(Void result) {
			// The start step hands over to the file upload; the stop step ends the chain and
			// closes the database.
			if (isStart) {
				Toast.makeText(cApp, R.string.synch_session_start_post, Toast.LENGTH_LONG).show();
				execHttpFileRequest();
			} else {
				Toast.makeText(cApp, R.string.synch_session_stop_post, Toast.LENGTH_LONG).show();
				close();
			}
		}
	}
	/*
	 * Асинхронная задача запроса списка устройств
	 * Параметры для передачи в AsyncTask не используется
	 * Прогресс работы в AsyncTask - Void
	 * Результат работы AsyncTask  - String
	 */		
	private class HttpDevicesRequest extends AsyncTask<Void, Void, String> {
     	
		@Override
		protected String doInBackground(Void... arg0) {
			// Kept outside the try so finally can disconnect; it stays null if opening fails.
			HttpsURLConnection connection = null;
			try {	
				URL url = new URL(DataPost.this.url() + "devices");
				connection = (HttpsURLConnection) url.openConnection();
				// This connection alone accepts only the three listed host names, and each only
				// with a certificate that the platform's check finds issued for it.
				connection.setHostnameVerifier(
			        new HostnameVerifier() {
			            @Override
			            public boolean verify(String hostname, SSLSession session) {
			                return  (hostname.equals("192.168.1.140") 
			                	  || hostname.equals("192.168.1.99") 
			                      || hostname.equals("ecg-server.example"))
			                      && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
			  
			            }
			        } );				
				// Without this, the connection would use the platform's default trust store
				// instead of the bundled certificate.
				connection.setSSLSocketFactory(getSSLSocketFactory());
				connection.setRequestMethod("GET");
				connection.connect();
				
				// Any status other than 200 yields null, and onPostExecute then leaves the stored
				// devices untouched.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				
				// Обработка потока для получения данных сервера
				InputStream inputStream = connection.getInputStream();
				StringBuffer buffer = new StringBuffer();
				if (inputStream == null) {
		            return null;
		        }
		        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                // readLine drops line endings, so each line gets "\n" back; a body "[{}]" becomes
                // "[{}]\n", which JSONArray accepts.
                while ((line = reader.readLine()) != null) {
		          
		          // Добавляем перевод строки
		          buffer.append(line + "\n");
		        }
		        // An empty body is treated like a failure.
		        if (buffer.length() == 0) {
		            return null;
		        }
		        return buffer.toString();
					
			} catch (Exception e) {
				Log.e(TAG, Thread.currentThread().getStackTrace()[2].getLineNumber() + " " + e.getMessage());
				e.printStackTrace();
            } finally {
            	if (connection != null) {
            		connection.disconnect();
            	}
            }
			return null;
		}
		
		@Override
        protected void onPostExecute(String response) {
			
			if (response != null) {
				try {
					JSONArray devicesArray = new JSONArray(response);
					List<DeviceEntity> devicesList = new ArrayList<>(devicesArray.length());
					for (int i = 0; i < devicesArray.length(); i++) {
						DeviceEntity device = new DeviceEntity();
						// device_id is read with getString and parsed, so both 7 and "7" in the
						// JSON give 7.
						device.setDevice_id(Integer.parseInt(devicesArray.getJSONObject(i).getString("device_id")));
						device.setSerial_number(devicesArray.getJSONObject(i).getString("serial_number"));
						device.setDevice_mac(devicesArray.getJSONObject(i).getString("device_mac"));
						devicesList.add(device);
					}
					// The whole list is stored in one call. A JSONException on any element skips
					// this call, so no partial list is stored.
					operationsBD.updateDevices(devicesList);	
				} catch (JSONException e) {
					Log.e(TAG, Thread.currentThread().getStackTrace()[2].getLineNumber() + " " + e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}
	
	/*
	 * Асинхронная задача проверки доступности сервера
	 * Параметры для передачи в AsyncTask не используется
	 * Прогресс работы в AsyncTask - Void
	 * Результат работы AsyncTask  - Boolean
	 */		
	private class HttpCheckRequest extends AsyncTask<Void, Void, Boolean> {
     	
		@Override
		protected Boolean doInBackground(Void... arg0) {
			// Same connection setup as the device request: restricted host names and the bundled
			// certificate.
			HttpsURLConnection connection = null;
			try {	
				URL url = new URL(DataPost.this.url() + "check");
				connection = (HttpsURLConnection) url.openConnection();
				connection.setHostnameVerifier(
			        new HostnameVerifier() {
			            @Override
			            public boolean verify(String hostname, SSLSession session) {
			                return  (hostname.equals("192.168.1.140") 
			                	  || hostname.equals("192.168.1.99") 
			                      || hostname.equals("ecg-server.example"))
			                      && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
			  
			            }
			        } );				
				connection.setSSLSocketFactory(getSSLSocketFactory());
				connection.setRequestMethod("GET");
				connection.connect();
				
				// Any other status, or any exception during connect, falls through to false.
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					return true;
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
            } finally {
            	if (connection != null) {
            		connection.disconnect();
            	}
            }
			return false;
		}
		
		@Override
        protected void onPostExecute(Boolean reachable) {
			// An unreachable server shows a message and nothing is sent; a reachable one starts
			// the chain start → files → stop.
			if (!reachable) {
				Toast.makeText(cApp, R.string.synch_ckeck_server, Toast.LENGTH_LONG).show();
			} else {
				execHttpStartSessionRequest();
			}
		}
	}
}
