/*
 * Downloads a JSON configuration and zipped content packages, then unpacks each package into a
 * folder named after its issue id under the app's external files directory. A single shared
 * instance holds the parsed configuration. getInstance or setContext must run first, because the
 * static Context feeds every folder getter and every error message. downloadPackageWithUrl uses
 * saved settings and a HEAD request to decide whether to call downloadPackagePart2WithUrl, which
 * streams the zip and then hands it to downloadPackagePart3WithUrlAndContentMd5 for extraction.
 * Each method catches its own failures, logs them, and reports them as a null or false result plus
 * a message in lastErrorReason.
 */
package com.solrenor.fimtrial;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.solrenor.fimtrial.Helpers.FileHelper;
import com.solrenor.fimtrial.Helpers.Helper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatasManager {
    /**
     * Static so the static folder getters can reach it; every getInstance call replaces it, so the
     * most recent caller's Context is the one used.
     */
    private static Context mContext;
    private static DatasManager INSTANCE = null;
    public static final int DATAS_DOWNLOADING = 1;
    public static final int DATAS_INSTALLING = 2;
    /**
     * Values that checkUrlType stores under the "urlType" key: a package fetched through the
     * configured download service, a direct zip link, or any other address.
     */
    public static final String URL_TYPE_IPCZIP = "1";
    public static final String URL_TYPE_EXTERNALZIP = "2";
    public static final String URL_TYPE_STANDARDURL = "3";
    
    /**
     * Set by readConfigurationFile. The configuration getters and checkUrlType dereference it, so
     * it must be loaded before they run. isLoadingAvailableFromContent and areIframesAllowed have
     * no catch and would throw while it is still null.
     */
    public JSONObject configurationJson;
    public String statsUrl;
    public String wsUrl;
    /**
     * Localized message with a numeric suffix naming the step that failed, e.g. "(70)" for the
     * package download. Each failure overwrites it and a later success does not reset it, so read
     * it right after a failing call.
     */
    public String lastErrorReason;
    
    
    public static void setContext(Context context) {
        mContext = context;
    }
	
	/**
	 * Double-checked locking creates one shared instance; the context is stored before the check,
	 * so an existing instance also sees the new context.
	 */
	public static DatasManager getInstance(Context context){
        setContext(context);
        if(INSTANCE == null){
            synchronized (DatasManager.class)	{
                if(INSTANCE == null){
                    INSTANCE = new DatasManager();
                }
            }
        }
        return INSTANCE;
    }
	
	private DatasManager() {
		
    }
    
    /**
     * Passing 0 skips the free-space test, so only the mounted state and the app's external
     * directory are checked before the folder is created.
     */
    public boolean createWorkingFolder(){
        boolean success = false;
        if(this.checkIfStorageIsOk(0)){
            File folder = new File(mContext.getExternalFilesDir(null) + File.separator + MainActivity.DOCUMENTFOLDER);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            success = true;
        }
        return success;
    }
    
    public File getConfigFile(){
        return new File(getDocumentFolder() + File.separator + MainActivity.CONFIGFILENAME);
    }
    
    /**
     * Streams the body into a ".tmp" sibling and renames it onto the config file only after the
     * whole body is written, so a failed download leaves the previous config file in place. Errors
     * set lastErrorReason to "(10)" and nothing is returned.
     */
    public void downloadConfigurationFile(){
        
        String urlPath = "https://www.app-config.example/config_app_v2.json";
        
        InputStream is = null;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;

        try {

            if(urlPath.length() < 1){
                return;
            }

            if(urlPath.startsWith("www.")) urlPath = "http://" + urlPath;
            URL url = new URL(urlPath);

            HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
            ucon.setRequestProperty("connection", "close");
            ucon.setUseCaches(false);

            int current = 0;
            int isUpdating = 1;
            byte data[] = new byte[1024];

            is = ucon.getInputStream();
            bis = new BufferedInputStream(is);
            File partConfig = new File(getConfigFile().getPath() + ".tmp");
            fos = new FileOutputStream(partConfig);
            // Reads 1 KB chunks until read returns -1 at end of stream; isUpdating never changes,
            // so the break is the only exit.
            while(isUpdating == 1) {
                current = bis.read(data);

                if(current == -1){
                    break;
                }

                fos.write(data, 0, current);
            }
            // Closed before the rename so every written byte is on disk when the file takes the
            // config file's name; the finally block closes it again with no further effect.
            fos.close();
            partConfig.renameTo(getConfigFile());

            ucon.disconnect();

        } catch (Exception ex) {

            this.lastErrorReason = mContext.getString(R.string.ERROR_DOWNLOADING_PACKAGE) + " (10)";
            Log.d(MainActivity.APP_LOG_ID, "Download error: " + ex.getLocalizedMessage());

        } finally {

            try {
                if(is != null) is.close();
                if(bis != null) bis.close();
                if(fos != null) fos.close();
            } catch (Exception ex) {
                Log.d(MainActivity.APP_LOG_ID, "Cannot close streams");
            }

        }
    }
    
    /**
     * The raw text goes into settings before parsing, so text that fails to parse is still saved.
     * On a read or parse error configurationJson keeps its earlier value and lastErrorReason ends
     * in "(20)".
     */
    public void readConfigurationFile(){
        try{
            String strJSON = FileHelper.readInternalFileAsString(getConfigFile().getPath());
            Helper.saveStringSettings("CONFIG", strJSON); //pour avoir access au json partout
            this.configurationJson = new JSONObject(strJSON);
        } catch (Exception ex){
            this.lastErrorReason = mContext.getString(R.string.ERROR_DOWNLOADING_PACKAGE) + " (20)";
            Log.d(MainActivity.APP_LOG_ID, "Error while reading json config file: " + ex);
        }
    }
    
    public static File getPackageFile(){
        return new File(getDocumentFolder() + File.separator + MainActivity.PACKAGEFILENAME);
    }
    
    /**
     * Built from the static context, so getInstance or setContext must have run first.
     */
    public static File getDocumentFolder(){
        return new File(mContext.getExternalFilesDir(null) + File.separator + MainActivity.DOCUMENTFOLDER);
    }
    
    public static File getTempFolder(){
        return new File(getDocumentFolder() + File.separator + MainActivity.UNZIPTEMPFOLDER);
    }
    
    /**
     * Returns the "URL" of the first PACKAGE entry whose LANGUAGE equals the device language,
     * ignoring case; e.g. device language "fr" matches an entry with LANGUAGE "FR".
     */
    public String getRootPackageUrl(){
        String rootPackageUrl = null;
        try{
            
            String userLanguage = Locale.getDefault().getLanguage();
        
            JSONArray packageArray = this.configurationJson.optJSONArray("PACKAGE"); 
            for(int i=0; i < packageArray.length(); i++){
                JSONObject packageDict = packageArray.getJSONObject(i);
                String language = packageDict.optString("LANGUAGE");
                if(language != null && language.toLowerCase().compareTo(userLanguage.toLowerCase()) == 0){
                    rootPackageUrl = packageDict.optString("URL");
                    break;
                }
            }

            // optString returns an empty string rather than null for a missing key, so the result
            // is still null only when no entry matched, and the first entry then serves as the
            // default. A missing or empty PACKAGE array throws, giving lastErrorReason "(30)" and
            // a null result.
            if(rootPackageUrl == null){
                JSONObject packageDict = packageArray.getJSONObject(0);
                if(packageDict != null){
                    Log.d(MainActivity.APP_LOG_ID, "No package for language '" + userLanguage+ "', using default '" + packageDict.optString("LANGUAGE") + "'");
                    rootPackageUrl = packageDict.optString("URL");
                }
            }
            
        } catch (Exception ex){
            this.lastErrorReason = mContext.getString(R.string.ERROR_DOWNLOADING_PACKAGE) + " (30)";
            Log.d(MainActivity.APP_LOG_ID, "Error getRootPackageUrl: " + ex.getMessage());
        }
        
        return rootPackageUrl;
    }

    /**
     * Same language match and first-entry fallback as getRootPackageUrl, but it reads
     * NOTIFICATIONS_ISSUE_ID and reports errors as "(40)".
     */
    public String getNotificationsIssueId(){
        String notificationsIssueId = null;
        try{

            String userLanguage = Locale.getDefault().getLanguage();

            JSONArray packageArray = this.configurationJson.optJSONArray("PACKAGE"); 
            for(int i=0; i < packageArray.length(); i++){
                JSONObject packageDict = packageArray.getJSONObject(i);
                String language = packageDict.optString("LANGUAGE");
                if(language != null && language.toLowerCase().compareTo(userLanguage.toLowerCase()) == 0){
                    notificationsIssueId = packageDict.optString("NOTIFICATIONS_ISSUE_ID");
                    break;
                }
            }

            if(notificationsIssueId == null){
                JSONObject packageDict = packageArray.getJSONObject(0);
                if(packageDict != null){
                    Log.d(MainActivity.APP_LOG_ID, "No notificationsIssueId for language '" + userLanguage+ "', using default '" + packageDict.optString("LANGUAGE") + "'");
                    notificationsIssueId = packageDict.optString("NOTIFICATIONS_ISSUE_ID");
                }
            }

        } catch (Exception ex){
            this.lastErrorReason = mContext.getString(R.string.ERROR_DOWNLOADING_PACKAGE) + " (40)";
            Log.d(MainActivity.APP_LOG_ID, "Error notificationsIssueId: " + ex.getMessage());
        }

        return notificationsIssueId;
    }

    public Boolean isLoadingAvailableFromContent(){
            // A missing USE_NATIVE_LOADING yields an empty string, so only an explicit "true", in
            // any letter case, returns true.
            String shouldHideIPCLoadingIndicator = this.configurationJson.optString("USE_NATIVE_LOADING");
            return shouldHideIPCLoadingIndicator != null && shouldHideIPCLoadingIndicator.equalsIgnoreCase("true");
    }

    public Boolean areIframesAllowed(){
        // The null fallback makes a missing ALLOW_IFRAMES mean allowed; only a present value other
        // than "true" (any case) disables iframes.
        String value = this.configurationJson.optString("ALLOW_IFRAMES", null);
        return value==null || value.equalsIgnoreCase("true");
    }
    
   
    
    /**
     * Compares the server's current fingerprint with the one saved at the last install under
     * "MD5_PACKAGE_URL_" plus the MD5 hash of the url. HEAD fetches headers without the body. A
     * non-200 reply returns false with "(50)", and an exception returns false with "(55)".
     */
    public Boolean checkIfPackageIsUpToDate(String url){
        
        Boolean upToDate = false;
        try{
            
            String contentMd5InDevice = Helper.readStringSettings("MD5_PACKAGE_URL_" + Helper.MD5_Hash(url));
        
            URL urlObj = new URL(url);
            HttpURLConnection ucon = (HttpURLConnection) urlObj.openConnection();
            ucon.setRequestProperty("connection", "close");
            ucon.setUseCaches(false);
            ucon.setRequestMethod("HEAD");
            int responseCode = ucon.getResponseCode();
            if(responseCode == 200){
                String contentMd5 = ucon.getHeaderField("Content-MD5");
                String contentLength = ucon.getHeaderField("Content-Length");
                
                // Without Content-MD5 the byte length becomes the fingerprint, so two packages of
                // equal length compare as the same.
                if(contentMd5 == null){
                    Log.d(MainActivity.APP_LOG_ID, "'Content-MD5' header is not available, using 'Content-Length' instead.");
                    contentMd5 = contentLength;
                }
                
                if(contentMd5 != null && contentMd5.equals(contentMd5InDevice)){
                    upToDate = true;
                } else {
                    upToDate = false;
                }
            } else {
                this.lastErrorReason = mContext.getString(R.string.ERROR_DOWNLOADING_PACKAGE) + " (50)";
                Log.d(MainActivity.APP_LOG_ID, "Error getting headers for : " + url);
            }
            ucon.disconnect();

        } catch (Exception ex){
            this.lastErrorReason = mContext.getString(R.string.ERROR_DOWNLOADING_PACKAGE) + " (55)";
            Log.d(MainActivity.APP_LOG_ID, "Error checkIfPackageIsUpToDate: " + ex.getMessage());
        }
        
        return upToDate;
    }

    /**
     * Returns issueId and contentMd5 of the installed package, downloading only when needed.
     * Offline, it returns the saved pair if one exists, otherwise null with the
     * first-launch-offline message. Online with nothing saved, it downloads in full. Otherwise a
     * HEAD request decides: a non-200 reply or a changed fingerprint downloads again, and a
     * matching fingerprint returns the saved pair.
     */
    public Hashtable<String, String> downloadPackageWithUrl(String url, IAsyncTaskWithProgress task){
        
        Hashtable<String, String> results=null;

        try{

            String issueIdInDevice = Helper.readStringSettings("ID_PACKAGE_URL_" + Helper.MD5_Hash(url));
            String contentMd5InDevice = Helper.readStringSettings("MD5_PACKAGE_URL_" + Helper.MD5_Hash(url));

            if(Helper.isOnline() == false){

                // First launch means both values are missing; if only one was saved, the saved
                // pair is returned with the other entry null.
                if(issueIdInDevice==null && contentMd5InDevice==null){
                    this.lastErrorReason = mContext.getString(R.string.ERROR_FIRST_LAUNCH_OFFLINE);
                } else {
                    results = new Hashtable<String, String>();
                    results.put("issueId", issueIdInDevice);
                    results.put("contentMd5", contentMd5InDevice);
                }

            } else {

                if(issueIdInDevice==null && contentMd5InDevice==null){

                    results = this.downloadPackagePart2WithUrl(url, task);

                } else {

                    URL urlObj = new URL(url);
                    HttpURLConnection ucon = (HttpURLConnection) urlObj.openConnection();
                    ucon.setRequestProperty("connection", "close");
                    ucon.setUseCaches(false);
                    ucon.setRequestMethod("HEAD");
                    int responseCode = ucon.getResponseCode();
                    // A failed HEAD request does not block the update; it falls through to a full
                    // GET download.
                    if(responseCode != 200){
                        Log.d(MainActivity.APP_LOG_ID, "Error getting headers for : " + url);
                        results = this.downloadPackagePart2WithUrl(url, task);
                    } else {

                        String contentMd5 = ucon.getHeaderField("Content-MD5");
                        String contentLength = ucon.getHeaderField("Content-Length");

                        if(contentMd5 == null){
                            Log.d(MainActivity.APP_LOG_ID, "'Content-MD5' header is not available, using 'Content-Length' instead.");
                            contentMd5 = contentLength;
                        }

                        // A null fingerprint, with neither header sent, leaves nothing to compare,
                        // so the package is always downloaded again.
                        if(contentMd5 == null || !contentMd5.equals(contentMd5InDevice)){ //update
                            Log.d(MainActivity.APP_LOG_ID, "File was updated on server with new MD5 '" + contentMd5 + "', old MD5 was '" + contentMd5InDevice + "'");
                            results = this.downloadPackagePart2WithUrl(url, task);
                        } else {
                            //no need update
                            Log.d(MainActivity.APP_LOG_ID, "File MD5 '" + contentMd5 + "' already in, skip download");
                            results = new Hashtable<String, String>();
                            results.put("issueId", issueIdInDevice);
                            results.put("contentMd5", contentMd5InDevice);
                        }
                    }
                    ucon.disconnect();
                }
            }

        } catch (Exception ex){
            
            this.lastErrorReason = mContext.getString(R.string.ERROR_DOWNLOADING_PACKAGE) + " (60)";
            Log.d(MainActivity.APP_LOG_ID, "Error downloadPackageWithUrl: " + ex.getMessage());
        }

        return results;
    }

    /**
     * Downloads the zip to the package file, reporting progress from 0 to 50, then calls part 3,
     * which reports 50 to 100. Returns null when the url is empty, the task is cancelled, or any
     * step fails ("(70)").
     */
    public Hashtable<String, String> downloadPackagePart2WithUrl(String inputUrl, IAsyncTaskWithProgress task){

        InputStream is = null;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        HttpURLConnection ucon = null;
        Hashtable<String, String> result = null;

        try {
            
            task.onProgressUpdate(0);

            if(inputUrl.length() < 1){
                return null;
            }

            if(inputUrl.startsWith("www.")) inputUrl = "http://" + inputUrl;
            URL urlObj = new URL(inputUrl);

            ucon = (HttpURLConnection) urlObj.openConnection();
            ucon.setRequestProperty("connection", "close");
            ucon.setUseCaches(false);
            // Two-second connect and read timeouts; a longer stall between reads throws and ends
            // in "(70)".
            ucon.setReadTimeout(2000);
            ucon.setConnectTimeout(2000);
            
            // getContentLength gives -1 when the server sends no length, e.g. a chunked reply. The
            // check below rejects that because the space check and the progress math both need the
            // size.
            int contentLength = ucon.getContentLength();
            if(ucon.getResponseCode() != 200){
                throw new Exception("Error while downloading (Response not 200): " + ucon.getResponseCode());
            }
            if(contentLength < 1){
                throw new Exception("Error while downloading (contentLength < 1)");
            }
            // Free space for the announced size is checked before any byte is written.
            if(this.checkIfStorageIsOk(contentLength) == false){
                throw new Exception("Error while downloading (error with storage)");
            }

            int current = 0;
            int isUpdating = 1;
            int total = 0;
            byte data[] = new byte[1024];

            is = ucon.getInputStream();
            bis = new BufferedInputStream(is);
            fos = new FileOutputStream(getPackageFile());
            while(isUpdating == 1) {

                // Checked before each chunk, so cancellation takes effect within one 1 KB read. It
                // returns null and skips extraction, and the finally block still closes the
                // streams and the connection.
                if(task.isCancelled()){
                    return null;
                }

                current = bis.read(data);
                if(current == -1){
                    break;
                }
                total+=current;

                fos.write(data, 0, current);

                // The cast binds before the division: 1500 of 2000 bytes gives 75.0, then
                // (int)75.0 / 2 = 37, so the download fills the first half of the bar.
                double progress = (((double)total/(double)contentLength) * 100);
                task.onProgressUpdate((int)progress/2);

            }

            // Taken from the same GET response, so the stored fingerprint describes the bytes
            // actually downloaded.
            String contentMd5 = ucon.getHeaderField("Content-MD5");
            String contentLengthHeader = ucon.getHeaderField("Content-Length");

            if(contentMd5 == null){
                Log.d(MainActivity.APP_LOG_ID, "'Content-MD5' header is not available, using 'Content-Length' instead.");
                contentMd5 = contentLengthHeader;
            }

            Log.d(MainActivity.APP_LOG_ID, "Content-MD5/Content-Length: " + contentMd5);

            result = this.downloadPackagePart3WithUrlAndContentMd5(inputUrl, contentMd5, task);

        } catch (Exception ex) {

            this.lastErrorReason = mContext.getString(R.string.ERROR_DOWNLOADING_PACKAGE) + " (70)";
            Log.d(MainActivity.APP_LOG_ID, "Download error: " + ex.getLocalizedMessage());

        } finally {

            try {
                if(is != null) is.close();
                if(bis != null) bis.close();
                if(fos != null) fos.close();
                if(ucon != null) ucon.disconnect();
            } catch (Exception ex) {
                Log.d(MainActivity.APP_LOG_ID, "Cannot close streams");
            }

        }

        return result;
    }
    
    /**
     * Extracts the zip into the temp folder with progress 50 to 100, deletes the zip, moves the
     * folder to one named after the issue id in the package's issue JSON, and saves the id and
     * fingerprint under the url hash. Returns null on failure, or when the JSON is absent or has
     * no id.
     */
    public Hashtable<String, String> downloadPackagePart3WithUrlAndContentMd5(String url, String contentMd5, IAsyncTaskWithProgress task){
        
        Hashtable<String, String> result=null;
        FileInputStream is = null;
        ZipInputStream zis = null;
        
        try{
            
            int countZipEntry=0;
            
            try{
            
                // Opening it as a ZipFile first checks the archive and counts entries for
                // progress; an unreadable archive is deleted and null is returned without setting
                // lastErrorReason.
                ZipFile zipFile = new ZipFile(getPackageFile());
                countZipEntry = zipFile.size();
                zipFile.close();
                
            } catch(Exception ex){
                
                File zipPackage = getPackageFile();
                if(zipPackage.exists()){
                    zipPackage.delete();
                }
                Log.d(MainActivity.APP_LOG_ID, "Error: " + ex);
                return null;
            }

            is = new FileInputStream(getPackageFile());
            zis = new ZipInputStream(is);
            
            File temp = getTempFolder();
            if(temp.isDirectory() == false) {
                temp.mkdirs();
            }
            // An empty ".nomedia" file tells Android's media scanner to skip the folder; each
            // directory entry gets one too.
            new FileOutputStream(getTempFolder().getPath() + File.separator + ".nomedia").close();
            
            ZipEntry ze;
            int count;
            int totalDone=0;
            byte[] buffer = new byte[2048];
            ze = zis.getNextEntry();
            while(ze != null){

                try{
                    
                    // With 10 entries and 4 done, progress is 40.0 and 50 + 40 / 2 = 70.
                    double progress = (((double)totalDone/(double)countZipEntry) * 100);
                    task.onProgressUpdate(50 + (int)progress/2);
                    
                    String filename = ze.getName();
                    // Canonicalizes the entry path and throws if it leaves the temp folder, e.g.
                    // "../x"; the catch below then stops the whole extraction with "(80)".
                    resolveZipEntry(getTempFolder(), filename);

                    if(ze.isDirectory() == false){
                        // The output path joins the entry name directly, so its parent folders
                        // must already exist from an earlier directory entry, or this throws.
                        FileOutputStream fout = new FileOutputStream(getTempFolder().getPath() + File.separator + filename);
                        BufferedOutputStream bufferOut = new BufferedOutputStream(fout, 2048);
                        try {
                            while ((count = zis.read(buffer, 0, 2048)) != -1){
                                bufferOut.write(buffer, 0, count);
                            }
                            bufferOut.flush();
                        } finally {
                            bufferOut.close();
                            fout.close();
                        }
                    } else {
                        File folder = new File(getTempFolder().getPath() + File.separator + filename);
                        if(folder.isDirectory() == false)
                            folder.mkdirs();
                            
                        new FileOutputStream(getTempFolder().getPath() + File.separator + filename + File.separator + ".nomedia").close();
                        
                    }

                    ++totalDone;
                    zis.closeEntry();
                    
                } catch(Exception ex){
                    // A failure on any single entry abandons the whole package and returns null;
                    // the outer finally closes the zip streams.
                    this.lastErrorReason = mContext.getString(R.string.ERROR_DOWNLOADING_PACKAGE) + " (80)";
                    Log.d(MainActivity.APP_LOG_ID, "Unzip error: " + ex);
                    return null;
                }

                ze = zis.getNextEntry();
            }
            zis.close();
            is.close();
            
            task.onProgressUpdate(100);
            
            //delete zip
            getPackageFile().delete();
            
            // Sent after the zip is deleted, following the 100 sent when extraction finished; -1
            // lies outside the 0 to 100 range used so far.
            task.onProgressUpdate(-1);
            
            //analyse json
            File issueJson = new File(getTempFolder().getPath() + File.separator + MainActivity.ISSUEJSONFOLDER + File.separator + MainActivity.ISSUEJSONFILENAME);
            // Only a package with an issue JSON at ISSUEJSONFOLDER/ISSUEJSONFILENAME and a
            // non-empty issue.id is installed; otherwise the result stays null and the files
            // remain in the temp folder.
            if(issueJson.exists()){
                String strJSON = FileHelper.readFileAsString(issueJson.getPath());
                JSONObject json = new JSONObject(strJSON);
                if(json != null) {
                    String issueId = json.getJSONObject("issue").optString("id");
                    if(issueId != null && issueId.length() > 0){
                        //rename path
                        File path = new File(getDocumentFolder() + File.separator + issueId);
                        // An older copy of the same issue is removed first so the rename can take
                        // its name; if the rename fails it throws and ends in "(90)".
                        if(path.exists()) FileHelper.deleteRecursive(path);
                        if(this.getTempFolder().renameTo(path) == false)
                            throw new IOException("Cannot rename the package folder to " + path);
                        
                        // Saved only after the folder is in place, so downloadPackageWithUrl finds
                        // saved values only for packages that finished installing.
                        Helper.saveStringSettings("ID_PACKAGE_URL_" + Helper.MD5_Hash(url), issueId);
                        Helper.saveStringSettings("MD5_PACKAGE_URL_" + Helper.MD5_Hash(url), contentMd5);
                        
                        result = new Hashtable<String, String>();
                        result.put("issueId", issueId);
                        result.put("contentMd5", contentMd5);
                        
                    }
                }
            }

        } catch(Exception ex){
            this.lastErrorReason = mContext.getString(R.string.ERROR_DOWNLOADING_PACKAGE) + " (90)";
            Log.d(MainActivity.APP_LOG_ID, "Error: " + ex);
        } finally {

            try {
                if(zis != null) zis.close();
                if(is != null) is.close();
            } catch (Exception ex) {
                Log.d(MainActivity.APP_LOG_ID, "Cannot close streams");
            }

        }

        return result;
    }

    /**
     * Both paths are canonical, so ".." segments and links are resolved before comparing.
     * Appending the separator stops a sibling such as "temp2" passing as a prefix match of "temp".
     * Throws IOException when the entry lands outside the base folder.
     */
    private static File resolveZipEntry(File baseFolder, String entryName) throws IOException {
        File target = new File(baseFolder, entryName);
        String basePath = baseFolder.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if(!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)){
            throw new IOException("Zip entry outside of target folder: " + entryName);
        }
        return target;
    }
    
    /**
     * Sorts a link into one of the three URL_TYPE values and returns it with the address to fetch.
     * Returns null for a null url or when anything throws ("(100)").
     */
    public Hashtable<String, String> checkUrlType(String url){
        Hashtable<String, String> result = null;
        if(url == null) return null;
        
        try{
        
            String parameterName = this.configurationJson.optString("SUBPACKAGE_URL_PARAMETER");
            Uri uri = Uri.parse(url);
            // getQueryParameter throws on a non-hierarchical URI such as "mailto:", before result
            // exists, so null is returned.
            String parameter = uri.getQueryParameter(parameterName);
        
            result = new Hashtable<String, String>();
            result.put("urlType", DatasManager.URL_TYPE_STANDARDURL);
            result.put("url", url);
            
            if(parameter != null){
                String servicePath = this.configurationJson.optString("WS_DOWNLOAD_URL");
                result.put("urlType", DatasManager.URL_TYPE_IPCZIP);
                
                String parameterEncoded = URLEncoder.encode(parameter, "utf-8");

                result.put("url", servicePath + "?" + parameterName + "=" + parameterEncoded);
            } else {
                // ".zip" anywhere in the lower-cased url counts, including inside the query
                // string.
                if(url.toLowerCase().contains(".zip")){
                    result.put("urlType", DatasManager.URL_TYPE_EXTERNALZIP);
                    result.put("url", url);
                }
            }
            
        }catch (Exception ex){
            this.lastErrorReason = mContext.getString(R.string.ERROR_DOWNLOADING_PACKAGE) + " (100)";
            Log.d(MainActivity.APP_LOG_ID, "Error checkUrlType: " + ex.getMessage());
        }
        
        return result;
    }
    
    /**
     * Returns false and sets lastErrorReason when storage is read-only "(1)", otherwise not
     * mounted "(2)", the app directory is unavailable "(3)", or free bytes are fewer than
     * fileSizeInBytes. A later failing check overwrites an earlier message, and a size of zero or
     * less skips the space test.
     */
    public boolean checkIfStorageIsOk(int fileSizeInBytes){
        boolean success=true;
        
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            this.lastErrorReason = mContext.getString(R.string.ERROR_WITH_STORAGE) + " (1)";
            success=false;
        } else {
            this.lastErrorReason = mContext.getString(R.string.ERROR_WITH_STORAGE) + " (2)";
            success=false;
        }
        
        if(mContext.getExternalFilesDir(null) == null){
            this.lastErrorReason = mContext.getString(R.string.ERROR_WITH_STORAGE) + " (3)";
            success=false;
        }
        
        if(success==true && fileSizeInBytes > 0){
            StatFs sdCardStats = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Multiplied as doubles because both factors are int: 1,000,000 blocks of 4096 bytes
            // is 4,096,000,000, past the int maximum of 2,147,483,647.
            double sdAvailSize = (double)sdCardStats.getAvailableBlocks() * (double)sdCardStats.getBlockSize();
            if(sdAvailSize < fileSizeInBytes){
                success=false;
                this.lastErrorReason=mContext.getString(R.string.ERROR_NOT_ENOUGH_SPACE);
            }
        }
        
        return success;
        
    }
}
