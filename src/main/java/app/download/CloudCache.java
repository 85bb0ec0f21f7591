/*
 * Holds a cloud track catalogue and an offline index, both read from JSON files in app storage
 * when the singleton is built, and answers lookups, playback URLs, artwork and status from them.
 * loadCatalog checks every published track and swaps trackMap only if all of them pass. Audio
 * files are named by sha256 in offlineDir, so tracks with the same hash share one file, and a
 * track counts as offline when that file's length equals its recorded size. findTrack,
 * isDownloaded and resolveAudioUrl lock the instance monitor, and pushStateToActivity takes the
 * same lock while it builds the page payload. loadCoverBytes fetches, downscales and caches
 * artwork under a two-permit semaphore.
 */
package app.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AtomicFile;

import com.garretec.app.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CloudCache {
    /**
     * Read once into a local by pushStateToActivity; while it is null no state is sent to the
     * page.
     */
    public static volatile WebMessageRouter router;
/**
 * Created lazily by the synchronized getInstance.
 */
public static CloudCache instance;
    public final Context appContext;
    public final String catalogUrl;
    public final File offlineDir;
    public final File artCacheDir;
    /**
     * Last catalogue JSON read from disk; only its updated and version fields are reported to the
     * page.
     */
    public JSONObject catalog = new JSONObject();
    /**
     * Keyed by track id; each entry carries at least sha256 and size, which are used to find and
     * check the local audio file.
     */
    public JSONObject offlineIndex = new JSONObject();
    /**
     * Validated catalogue tracks in catalogue order; lookups here win over offlineIndex.
     */
    public final LinkedHashMap<String, JSONObject> trackMap = new LinkedHashMap<>();
    /**
     * At most two cover loads run at once, and the permit covers both disk-cache reads and network
     * fetches.
     */
    public final Semaphore downloadPermits=new Semaphore(2);
    /**
     * A missing or unreadable file leaves the matching object empty.
     */
    public CloudCache(Context context){appContext=context;offlineDir=new File(context.getFilesDir(),"offline");offlineDir.mkdirs();artCacheDir=new File(context.getCacheDir(),"cloud-art");artCacheDir.mkdirs();JSONObject config=readAssetJson(context,"cloud-config.json");catalogUrl=config.optString("catalogUrl");config.optString("chartUrl");
// catalog is assigned before loadCatalog runs, so a catalogue that fails validation stays in
// catalog while trackMap stays empty.
try{catalog=readJsonFile(new File(context.getFilesDir(),"cloud-catalog.json"),6000000);loadCatalog(catalog);}catch(Exception ignored){}try{offlineIndex=readJsonFile(new File(context.getFilesDir(),"offline-index.json"),6000000);}catch(Exception ignored){}
}
/**
 * Only the application context is kept, so the singleton never holds the caller's Activity.
 */
public static synchronized CloudCache getInstance(Context c){if(instance==null)instance=new CloudCache(c.getApplicationContext());return instance;}
/**
 * Any failure, including a missing asset, bad JSON or more than 6,000,000 bytes, yields an empty
 * object.
 */
public static JSONObject readAssetJson(Context c,String n){try(InputStream s=c.getAssets().open(n)){return new JSONObject(new String(readLimited(s,6000000),StandardCharsets.UTF_8));}catch(Exception e){return new JSONObject();}}
public static JSONObject readJsonFile(File f,int max)throws IOException,JSONException{try(InputStream s=new FileInputStream(f)){return new JSONObject(new String(readLimited(s,max),StandardCharsets.UTF_8));}}
/**
 * Checks the size before writing each chunk, so a total of exactly max is accepted; with max
 * 2,000,000 and 1,990,000 bytes already read, another 16,384-byte read throws.
 */
public static byte[] readLimited(InputStream s,int max)throws IOException{ByteArrayOutputStream o=new ByteArrayOutputStream();byte[]b=new byte[16384];int r;while((r=s.read(b))!=-1){if(o.size()+r>max)throw new IOException("Too large");o.write(b,0,r);}return o.toByteArray();}
/**
 * AtomicFile leaves the previous file intact until finishWrite, and failWrite discards the partial
 * write.
 */
public static void writeJsonFile(File f,JSONObject j)throws IOException{AtomicFile af=new AtomicFile(f);FileOutputStream o=af.startWrite();try{o.write(j.toString().getBytes(StandardCharsets.UTF_8));af.finishWrite(o);}catch(Exception e){af.failWrite(o);throw new IOException(e);}}
/**
 * Accepts only https with a dotted host name, no user info and no port other than 443; hosts made
 * only of digits and dots, localhost and .local names are refused, and parse errors give false.
 */
public static boolean isSecureUrl(String u){try{URI x=new URI(u);String h=x.getHost();return "https".equals(x.getScheme())&&h!=null&&h.contains(".")&&x.getUserInfo()==null&&(x.getPort()==-1||x.getPort()==443)&&!h.matches("[0-9.]+")&&!h.endsWith(".local")&&!h.equals("localhost");}catch(Exception e){return false;}}
/**
 * Both URLs must pass isSecureUrl and share a host, compared case-insensitively; a malformed
 * catalogUrl makes every URL untrusted.
 */
public final boolean isTrustedUrl(String u){try{return isSecureUrl(u)&&isSecureUrl(catalogUrl)&&new URI(u).getHost().equalsIgnoreCase(new URI(catalogUrl).getHost());}catch(Exception e){return false;}}
/**
 * Redirects are not followed, so a 3xx comes back as the response code, and callers that require
 * 200 treat it as failure.
 */
public static HttpURLConnection openSecureConnection(String u)throws IOException{if(!isSecureUrl(u))throw new IOException("HTTPS required");HttpURLConnection c=(HttpURLConnection)new URL(u).openConnection();c.setConnectTimeout(12000);c.setReadTimeout(15000);c.setInstanceFollowRedirects(false);c.setRequestProperty("User-Agent","SpotSong/2.0");return c;}
/**
 * All or nothing: the first bad published track throws before trackMap is touched. Entries with
 * published false are skipped, and published defaults to true. Ids must be unique, size must lie
 * in 1 to 2,147,483,648 bytes, and each kept entry is stored as a copy.
 */
public final void loadCatalog(JSONObject j)throws IOException,JSONException{JSONArray a=j.getJSONArray("tracks");if(a.length()>10000)throw new IOException("Catalogue too large");AbstractMap<String,JSONObject>m=new LinkedHashMap<>();for(int i=0;i<a.length();i++){JSONObject t=a.getJSONObject(i);if(t.optBoolean("published",true)){String id=t.getString("id");long sz=t.optLong("size");if(!id.matches("[A-Za-z0-9_-]{1,96}")||m.containsKey(id)||!isTrustedUrl(t.getString("audioURL"))||sz<=0||sz>2147483648L||!t.optString("sha256").matches("[a-fA-F0-9]{64}"))throw new IOException("Invalid track");String c=t.optString("coverURL");if(!c.isEmpty()&&!isTrustedUrl(c))throw new IOException("Invalid artwork URL");if(t.optString("title").isEmpty()||t.optString("artist").isEmpty())throw new IOException("Missing metadata");m.put(id,new JSONObject(t.toString()));}}trackMap.clear();trackMap.putAll(m);}
/**
 * Returns a copy, so callers cannot change the shared maps; returns null when the id is in neither
 * map.
 */
public final synchronized JSONObject findTrack(String id){JSONObject t=trackMap.get(id);if(t==null)t=offlineIndex.optJSONObject(id);return copyJson(t);}
/**
 * Copies by serializing and reparsing, and returns null for null input or on failure.
 */
public static JSONObject copyJson(JSONObject j){if(j==null)return null;try{return new JSONObject(j.toString());}catch(Exception e){return null;}}
// Sends the cloud library state to the page as a receiveCloud(...) call.
public static void pushStateToActivity(){WebMessageRouter r=router;if(r!=null){MainActivity activity=r.activity;StringBuilder js=new StringBuilder("receiveCloud(");CloudCache cache=getInstance(activity);JSONObject payload;synchronized(cache){payload=new JSONObject();JSONArray a=new JSONArray();try{LinkedHashMap<String,JSONObject>all=new LinkedHashMap<>(cache.trackMap);Iterator<String>offlineIds=cache.offlineIndex.keys();while(offlineIds.hasNext()){String id=offlineIds.next();all.putIfAbsent(id,cache.offlineIndex.optJSONObject(id));}HashSet<String>countedHashes=new HashSet<>();long bytes=0;int offlineCount=0;for(JSONObject t:all.values()){JSONObject o=copyJson(t);String id=t.optString("id");JSONObject local=cache.offlineIndex.optJSONObject(id);boolean offline=local!=null&&cache.audioFile(local).length()==local.optLong("size");if(offline){if(countedHashes.add(local.optString("sha256")))bytes+=cache.audioFile(local).length();offlineCount++;}a.put(o.put("uri","cloud://"+id).put("cloud",true).put("offline",offline).put("updateAvailable",offline&&!cache.isDownloaded(t)).put("title",t.optString("title")).put("folder","Spot Song").put("cover",t.optString("coverURL").isEmpty()?"":"https://spot.local/cloud-cover?id="+Uri.encode(id)));}
// offlineBytes counts each sha256 file once, because tracks with the same hash share one file,
// while offlineCount counts every offline track. An exception leaves the payload partly filled, but it is
// still sent.
long coverBytes=0;File[]files=cache.artCacheDir.listFiles();if(files!=null)for(File f:files)coverBytes+=f.length();payload.put("tracks",a).put("configured",isSecureUrl(cache.catalogUrl)).put("updated",cache.catalog.optString("updated")).put("version",cache.catalog.optString("version")).put("offlineCount",offlineCount).put("offlineBytes",bytes).put("coverBytes",coverBytes).put("metadataBytes",new File(cache.appContext.getFilesDir(),"cloud-catalog.json").length()+new File(cache.appContext.getFilesDir(),"library.json").length()).put("tempBytes",cache.getPartialBytes()).put("freeBytes",cache.offlineDir.getUsableSpace()).put("wifiOnly",cache.appContext.getSharedPreferences("cloud",Context.MODE_PRIVATE).getBoolean("wifiOnly",true)).put("autoNew",cache.appContext.getSharedPreferences("cloud",Context.MODE_PRIVATE).getBoolean("autoNew",false));}catch(Exception ignored){}}
// The page call runs outside the cache monitor, after the payload is built.
activity.sendToPage(js.append(payload).append(")").toString());}}
// Returns the artwork as JPEG, downscaled to at most 960px and cached on disk; empty on failure.
public final byte[] loadCoverBytes(String id){JSONObject t=findTrack(id);if(t==null||!isTrustedUrl(t.optString("coverURL")))return new byte[0];String u=t.optString("coverURL");File f=new File(artCacheDir,UUID.nameUUIDFromBytes(u.getBytes(StandardCharsets.UTF_8))+".jpg");boolean acquired=false;try{downloadPermits.acquire();acquired=true;if(f.exists()){try(InputStream in=new FileInputStream(f)){return readLimited(in,2000000);}}HttpURLConnection c=openSecureConnection(u);byte[]raw;try{if(c.getResponseCode()!=HttpURLConnection.HTTP_OK)return new byte[0];try(InputStream in=c.getInputStream()){raw=readLimited(in,4000000);}}finally{c.disconnect();}BitmapFactory.Options o=new BitmapFactory.Options();o.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(raw,0,raw.length,o);int s=1;while(o.outWidth/s>960||o.outHeight/s>960)s*=2;o.inSampleSize=s;o.inJustDecodeBounds=false;o.inPreferredConfig=Bitmap.Config.ARGB_8888;Bitmap b=BitmapFactory.decodeByteArray(raw,0,raw.length,o);if(b==null)return new byte[0];ByteArrayOutputStream bo=new ByteArrayOutputStream();b.compress(Bitmap.CompressFormat.JPEG,92,bo);b.recycle();byte[]jpg=bo.toByteArray();long bytes=0;File[]cur=artCacheDir.listFiles();if(cur!=null)for(File cf:cur)bytes+=cf.length();if(bytes>50331648L){File[]old=artCacheDir.listFiles();if(old!=null)for(File cf:old)cf.delete();pushStateToActivity();}AtomicFile af=new AtomicFile(f);FileOutputStream out=af.startWrite();try{out.write(jpg);af.finishWrite(out);}catch(IOException e){af.failWrite(out);throw e;}return jpg;}catch(Exception|OutOfMemoryError e){return new byte[0];}finally{if(acquired)downloadPermits.release();}}
/**
 * Path depends only on sha256, so entries with the same hash resolve to the same file.
 */
public final File audioFile(JSONObject t){return new File(offlineDir,t.optString("sha256")+".audio");}
/**
 * True when the file for this track's hash has this track's size and some offline entry has the
 * same hash. If a catalogue update changes the hash, the new file is absent, its length 0 differs
 * from size, and pushStateToActivity then reports updateAvailable.
 */
public final synchronized boolean isDownloaded(JSONObject t){if(audioFile(t).length()!=t.optLong("size"))return false;Iterator<String>offlineIds=offlineIndex.keys();while(offlineIds.hasNext()){JSONObject x=offlineIndex.optJSONObject(offlineIds.next());if(x!=null&&x.optString("sha256").equals(t.optString("sha256")))return true;}return false;}
/**
 * Adds up only files ending in .part in offlineDir.
 */
public final long getPartialBytes(){long total=0;File[]files=offlineDir.listFiles();if(files!=null)for(File f:files)if(f.getName().endsWith(".part"))total+=f.length();return total;}
/**
 * Checks in order: audiocom URIs go to EqualizerController, other non-cloud URIs pass through
 * unchanged, and cloud ids after the 8-character prefix prefer a complete local file. A remote URL
 * is returned only for ids in the current catalogue, and an empty string means nothing is
 * playable.
 */
public final synchronized String resolveAudioUrl(String uri){if(uri.startsWith("audiocom://"))return EqualizerController.getInstance(appContext).getStreamUrl(uri);if(!uri.startsWith("cloud://"))return uri;JSONObject t=findTrack(uri.substring(8));if(t==null)return"";JSONObject local=offlineIndex.optJSONObject(t.optString("id"));if(local!=null&&audioFile(local).length()==local.optLong("size"))return Uri.fromFile(audioFile(local)).toString();return trackMap.containsKey(t.optString("id"))&&isTrustedUrl(t.optString("audioURL"))?t.optString("audioURL"):"";}
}
