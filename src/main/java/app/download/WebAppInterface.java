/*
 * Gives the page's JavaScript a set of native entry points, each marked with @JavascriptInterface.
 * Android calls these on a WebView background thread, so almost every method first checks its
 * arguments and then hands the work off as a Runnable. That Runnable goes to the activity's UI
 * thread, to one of its executors, or to a new named thread. Most results reach the page later,
 * through activity.sendToPage strings that call page functions. downloadFolderStatus273 and
 * subscriptionStatus272 instead return JSON synchronously. State shared between calls lives on the
 * activity: nativeUris, lyricsSearchBusy, artworkCache and the pending delete/rename fields.
 */
package app.download;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;

import com.garretec.app.MainActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

// Puente JavaScript expuesto a la WebView de la aplicación.
public final class WebAppInterface {
  /**
   * Holds the state and executors that the bridge forwards to; the constructor sets it once.
   */
  public final MainActivity activity;

  public WebAppInterface(MainActivity activity){
    this.activity = activity;
  }

  /**
   * isPlayableSource gates playback before any thread hop. Volume and loop are passed on
   * unchecked.
   */
  @JavascriptInterface
  public void play(String uri,String title,String artist,double volume,boolean loop){if(!activity.isPlayableSource(uri))return;activity.runOnUiThread(new PlaybackStarter(this,uri,title,artist,volume,loop));}

  @JavascriptInterface
  public void playWithAlbum(String uri,String title,String artist,String album,double volume,boolean loop){if(!activity.isPlayableSource(uri))return;activity.runOnUiThread(new PlaybackStartTask(this,uri,title,artist,album,volume,loop));}

  @JavascriptInterface
  public void downloadOpenAudio(String url,String title,String requestId){
    // requestId must be 1 to 90 characters drawn only from letters, digits and underscore. For
    // example "req_7" passes, while "req-7", null or a 91-character id is dropped without any
    // reply. url and title are not checked here.
    if(requestId==null || requestId.length()>90 || !requestId.matches("[A-Za-z0-9_]+"))return;
    activity.runOnUiThread(new MediaTask(this,url,title,requestId,6));
  }

  @JavascriptInterface
  public void outputChooser(){activity.runOnUiThread(new MenuActionTask(this,10));}

  @JavascriptInterface
  public void stopPlayback(){activity.runOnUiThread(new MenuActionTask(this,2));}

  @JavascriptInterface
  public void pick(){activity.runOnUiThread(new MenuActionTask(this,8));}

  @JavascriptInterface
  public void scan(){activity.runOnUiThread(new MenuActionTask(this,12));}

  /**
   * Unlike the other menu actions, this runs on a new thread named "spot-charts", so each call
   * starts another thread.
   */
  @JavascriptInterface
  public void topChart(){new Thread(new MenuActionTask(this,4),"spot-charts").start();}

  /**
   * The only guards are null and a 2000-character cap on the raw URL.
   */
  @JavascriptInterface
  public void openYouTube(String rawUrl,boolean shorts){if(rawUrl==null || rawUrl.length()>2000)return;activity.runOnUiThread(new MainTask(this,rawUrl,6));}

  @JavascriptInterface
  public void openCastify(){activity.runOnUiThread(new MenuActionTask(this,0));}

  @JavascriptInterface
  public void openDiscoverVideo283(String rawUrl){
    if(rawUrl==null)return;
    // Trimming happens before the length check, so "  abc  " counts as 3 characters. An
    // all-whitespace value becomes empty and is ignored.
    String clean=rawUrl.trim();
    if(clean.length()==0 || clean.length()>180)return;
    activity.runOnUiThread(new MainTask(this,clean,5));
  }

  @JavascriptInterface
  public void openYouTube281(){activity.runOnUiThread(new MenuActionTask(this,18));}

  @JavascriptInterface
  public void openCharts(){activity.runOnUiThread(new MenuActionTask(this,14));}

  @JavascriptInterface
  public void openFlacDownloaderSite(){activity.runOnUiThread(new MenuActionTask(this,13));}

  @JavascriptInterface
  public void openOfficialWebsite295(){activity.runOnUiThread(new MenuActionTask(this,1));}

  @JavascriptInterface
  public void exit(){activity.runOnUiThread(new MenuActionTask(this,5));}

  @JavascriptInterface
  public void trackInfo(String uri){
    if(uri.startsWith("audiocom://")){
      JSONObject info=EqualizerController.getInstance(activity).getTrackInfo(uri);
      if(info!=null)activity.sendToPage("receiveTrackInfo("+JSONObject.quote(uri)+","+info+")");
      return;
    }
    if(uri.startsWith("cloud://")){
      JSONObject cloud=CloudCache.getInstance(activity).findTrack(uri.substring(8));
      if(cloud!=null)activity.sendToPage("receiveTrackInfo("+JSONObject.quote(uri)+","+cloud+")");
      return;
    }
    // Any other URI must already be listed in nativeUris; its lookup then runs on taskExecutor.
    if(!activity.nativeUris.contains(uri)) return;
    activity.taskExecutor.execute(new MainTask(this,uri,1));
  }

  @JavascriptInterface
  public void artistPhotos(String rawArtists,boolean cacheOnly,boolean forceRefresh){
    // Without artworkCache the call is a no-op, and the 250000-character cap is checked before
    // parsing.
    if(rawArtists==null||rawArtists.length()>250000||activity.artworkCache==null)return;
    try{
      JSONArray source=new JSONArray(rawArtists);
      ArrayList<String> missing=new ArrayList<>();
      // At most the first 1000 entries are read. Blank names and names over 220 characters are
      // skipped.
      for(int i=0;i<Math.min(source.length(),1000);i++){
        String artist=source.optString(i);
        if(artist.length()>220||artist.isEmpty())continue;
        // In cacheOnly mode each name is requested individually. Otherwise loadImage is checked
        // synchronously, and only names that return an empty array are collected into one
        // background batch.
        if(cacheOnly)activity.artworkCache.requestImage(artist,true,forceRefresh);
        else if(activity.artworkCache.loadImage(artist,false).length==0)missing.add(artist);
      }
      // Malformed JSON or any other exception is swallowed, so the page gets no signal.
      if(!cacheOnly&&!missing.isEmpty())
        activity.mediaExecutor.execute(new TaskRunnable(this,missing,forceRefresh,2));
    }catch(Exception ignored){}
  }

  @JavascriptInterface
  public void playbackQueue(String encodedQueue){if(encodedQueue==null||encodedQueue.length()>3000000)return;
    activity.taskExecutor.execute(new MainTask(this,encodedQueue,7));
  }

  @JavascriptInterface
  public void discoverMusic284(String query,int requestId){
    // A null query becomes "", so only a negative requestId or more than 130 characters is
    // rejected. Each accepted call starts a new thread.
    String value=query==null?"":query;
    if(requestId<0||value.length()>130)return;
    new Thread(new ReplyTask(this,value,requestId,2),"SpotDiscover284").start();
  }

  @JavascriptInterface
  public void command(String action,double value){
    // Only these five exact action names pass; any other string, including null, is ignored. value
    // is forwarded as given.
    if(!Arrays.asList("PLAY","PAUSE","SEEK","VOLUME","LOOP").contains(action))return;
    activity.runOnUiThread(new PlaybackCallTask(action,value));
  }

  /**
   * No argument check happens here; the work goes straight to taskExecutor.
   */
  @JavascriptInterface
  public void favorite(String uri,boolean favorite){activity.taskExecutor.execute(new TaskRunnable(this,uri,favorite,0));}

  @JavascriptInterface
  public void lyrics(String uri){if(!activity.isPlayableSource(uri))return;
    // Lyrics lookup runs on taskExecutor, whereas importLyrics on the same check goes to the UI
    // thread.
    activity.taskExecutor.execute(new MainTask(this,uri,0));
  }

  @JavascriptInterface
  public void equalizerState(){activity.runOnUiThread(new MenuActionTask(this,19));}

  @JavascriptInterface
  public void importLyrics(String uri){if(!activity.isPlayableSource(uri))return;
    activity.runOnUiThread(new MainTask(this,uri,10));
  }

  @JavascriptInterface
  public void searchLyrics(String uri,String artistTitle,String requestId){
    // A failed validation returns silently, unlike the busy case below.
    if(!activity.isPlayableSource(uri)||artistTitle==null||artistTitle.trim().isEmpty()||artistTitle.length()>300)return;
    // compareAndSet flips the shared flag from false to true atomically, so only one search runs
    // at a time. A concurrent caller is answered at once with an empty list and "busy". Nothing in
    // this method sets the flag back to false.
    if(!activity.lyricsSearchBusy.compareAndSet(false,true)){
      activity.sendToPage("lyricsSearchResults("+JSONObject.quote(uri)+","+JSONObject.quote(requestId)+",[],\"busy\")");
      return;
    }
    activity.metadataExecutor.execute(new MediaTask(this,artistTitle,uri,requestId,4));
  }

  @JavascriptInterface
  public void saveLyrics(String uri,String lyrics,String requestId){
    // The size cap counts UTF-8 bytes, not chars. For example, 300001 two-byte characters make
    // 600002 bytes and are rejected. Every rejection is answered with lyricsSaved(..., false).
    if(!activity.isPlayableSource(uri)||lyrics==null||lyrics.trim().isEmpty()||lyrics.getBytes(StandardCharsets.UTF_8).length>600000){
      activity.sendToPage("lyricsSaved("+JSONObject.quote(uri)+","+JSONObject.quote(requestId)+",false)");
      return;
    }
    activity.taskExecutor.execute(new MediaTask(this,uri,lyrics,requestId,3));
  }

  /**
   * Removes only the "treeUri" key; apply writes asynchronously.
   */
  @JavascriptInterface
  public void resetDownloadFolder273(){activity.getSharedPreferences("spot_download_destination273",Context.MODE_PRIVATE).edit().remove("treeUri").apply();}

  @JavascriptInterface
  public void probeNewMusic267(){activity.requestNativeSync(false);}

  @JavascriptInterface
  public void cloudSnapshot(){}

  @JavascriptInterface
  public void cloudRefresh(){}

  @JavascriptInterface
  public void deleteSong(String uri){
    if(!MainActivity.isContentUri(activity,uri))return;
    Uri target=Uri.parse(uri);
    // This branch applies from Android 11 (R) for MediaStore URIs. On R itself canManageMedia is
    // never evaluated, so every MediaStore delete there takes this path. On S and later the path
    // is taken only when media management is not granted.
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R&&MainActivity.isMediaStoreUri(target)&&(Build.VERSION.SDK_INT<Build.VERSION_CODES.S||!MediaStore.canManageMedia(activity))){
      activity.pendingDeleteUri=uri;
      // The target is parked on the activity before the UI-thread task runs, so whatever handles
      // the outcome can find it.
      activity.pendingDeleteRecoverable=true;
      activity.runOnUiThread(new MainActivityTask2(activity,uri,3));
      return;
    }
    // Up to Android 9 (P), a missing WRITE_EXTERNAL_STORAGE grant defers the delete. The rename
    // fields are cleared so that only the delete is pending. On Android 10 (Q) neither branch
    // matches and the delete runs directly.
    if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.P&&activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){
      activity.pendingDeleteUri=uri;
      activity.pendingRenameUri="";
      activity.pendingRenameTitle="";
      activity.pendingStoragePermissionAction=2;
      activity.runOnUiThread(new MenuActionTask(this,7));
      return;
    }
    activity.taskExecutor.execute(new MainTask(this,uri,2));
  }

  @JavascriptInterface
  public void renameSong(String uri,String title){
    if(!MainActivity.isContentUri(activity,uri))return;
    // A title that becomes empty after sanitizing is dropped. The single URI is wrapped in a
    // one-element list so the request has the same shape as a batch.
    String clean=MainActivity.sanitizeFileName(title);
    if(clean.isEmpty())return;
    CoverSaveRequest request=new CoverSaveRequest(Collections.singletonList(uri),null,clean,"");
    activity.runOnUiThread(new DispatchTask(activity,request,6));
  }

  @JavascriptInterface
  public String downloadFolderStatus273(){return FolderDownloads.getFolderInfoJson(activity);}

  /**
   * The code is capped at 64 characters and handled on dataExecutor.
   */
  @JavascriptInterface
  public void subscriptionActivate272(String code){if(code==null||code.length()>64)return;activity.dataExecutor.execute(new MainTask(this,code,3));}

  @JavascriptInterface
  public String subscriptionStatus272(){
    // Locking on MusicUtils.class serializes this read with any other code that locks the same
    // class.
    synchronized(MusicUtils.class){
      JSONObject out=new JSONObject();
      try{SharedPreferences prefs=activity.getApplicationContext().getSharedPreferences("spot_monthly_subscription272",Context.MODE_PRIVATE);
        // "active" is always attempted, while the receipt fields appear only when a receipt is
        // stored. A malformed receipt leaves just "active" in the output.
        out.put("active",MusicUtils.isSubscriptionValid(activity,true));
        String raw=prefs.getString("receipt","");
        if(!raw.isEmpty()){
          JSONObject receipt=new JSONObject(raw);
          out.put("expires_at",receipt.optLong("expires_at",0L));
          // Un recibo sin duración ni caducidad es permanente.
          boolean permanent=receipt.optInt("duration_days",-1)==0&&receipt.optLong("expires_at",-1L)==0L;
          // Missing keys default to -1, so only explicit zeros for both duration_days and
          // expires_at make a receipt permanent.
          out.put("permanent",permanent);
          // expires_at holds seconds and is multiplied by 1000 to compare with milliseconds. For
          // example, 5 means expired at 5000 ms or later. A missing value reads as 0, so a
          // non-permanent receipt without it counts as expired.
          out.put("expired",!permanent&&System.currentTimeMillis()>=receipt.optLong("expires_at",0L)*1000L);
        }
      }catch(Exception ignored){}
      return out.toString();
    }
  }

  @JavascriptInterface
  public void chooseDownloadFolder273(){activity.runOnUiThread(new MenuActionTask(this,6));}

  @JavascriptInterface
  public void castTo(String id,String url){if(!activity.nativeUris.contains(url))return;
    JSONObject device=activity.deviceScanner.devices.get(id);
    if(device==null||!device.optString("action").equals("dlna"))return;
    activity.taskExecutor.execute(new MainTask2(this,url,device,3));
  }

  @JavascriptInterface
  public void stopCast(){activity.runOnUiThread(new MenuActionTask(this,20));}

  /**
   * && binds tighter than ||, so requestId passes if it is a playable source, or if it starts with
   * "artist:" and is at most 227 characters. The query must be non-blank and at most 300
   * characters.
   */
  @JavascriptInterface
  public void searchCovers(String requestId,String query,String albumLabel){if(!(activity.isPlayableSource(requestId)||requestId!=null&&requestId.startsWith("artist:")&&requestId.length()<=227))return;if(query==null||query.trim().isEmpty()||query.length()>300)return;
    activity.coverExecutor.execute(new MediaTask(this,query,requestId,albumLabel,1));
  }

  /**
   * Delegates to searchCovers, so the same requestId and query rules apply.
   */
  @JavascriptInterface
  public void searchArtistCovers(String requestId,String artistName,String count){this.searchCovers(requestId,artistName,count);}

  /**
   * The cap applies to the combined length, so a 600-character query leaves at most 400 characters
   * for requestId.
   */
  @JavascriptInterface
  public void searchYouTube(String query,String requestId){if(query==null||requestId==null||requestId.length()+query.length()>1000)return;
    activity.runOnUiThread(new MainTask2(this,query,requestId,2));
  }

  @JavascriptInterface
  public void saveCover(String requestId,String coverUrl,String artistTitle){if(!activity.isPlayableSource(requestId)||coverUrl==null)return;
    activity.coverExecutor.execute(new MediaTask(this,coverUrl,requestId,artistTitle,0));
  }

  @JavascriptInterface
  public void saveArtistCover(String requestId,String imageDataUrl,String fileName){if(requestId==null||requestId.length()>220||imageDataUrl==null)return;
    activity.coverExecutor.execute(new MediaTask(this,imageDataUrl,requestId,fileName,2));
  }

  @JavascriptInterface
  public void saveEmbeddedCover(String songUri,String dataUrl,String fileName){if(songUri==null||songUri.length()>250000||dataUrl==null||fileName==null)return;
    activity.coverExecutor.execute(new MediaTask(this,songUri,dataUrl,fileName,7));
  }

  @JavascriptInterface
  public void copyAlbumCover(String requestId,String coverUrl,String albumTitle){if(!activity.isPlayableSource(requestId)||coverUrl==null||coverUrl.length()>250000)return;
    activity.coverExecutor.execute(new MediaTask(this,requestId,coverUrl,albumTitle,5));
  }

  @JavascriptInterface
  public void detectLocation(boolean visibleRequest){activity.runOnUiThread(new PermissionTask(activity,visibleRequest,0));}

  @JavascriptInterface
  public void stopDeviceScan(){activity.runOnUiThread(new MenuActionTask(this,11));}

  @JavascriptInterface
  public void scanDevices(){activity.runOnUiThread(new MenuActionTask(this,17));}

  @JavascriptInterface
  public void bluetoothSettings(){activity.runOnUiThread(new MenuActionTask(this,9));}

  @JavascriptInterface
  public void castSettings(){activity.runOnUiThread(new MenuActionTask(this,15));}

  @JavascriptInterface
  public void appPermissions(){activity.runOnUiThread(new MenuActionTask(this,16));}

  /**
   * The preference is saved whether or not permission is granted. On Android 12 (S) and later,
   * turning it on without BLUETOOTH_CONNECT only shows a bilingual hint. This all runs on the
   * bridge thread.
   */
  @JavascriptInterface
  public void bluetooth(boolean on){SharedPreferences prefs=activity.getSharedPreferences("spot", Context.MODE_PRIVATE);prefs.edit().putBoolean("bluetooth",on).apply();if(on&&android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.S&&activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)!=PackageManager.PERMISSION_GRANTED)
    activity.showStatus("Activa Dispositivos cercanos en los ajustes de Android > Spot Song > Permisos.","Enable Nearby devices in Android settings > Spot Song > Permissions.");}

  @JavascriptInterface
  public void theme(String name){activity.runOnUiThread(new MainTask(this,name,4));}

  /**
   * Cache clearing runs on taskExecutor rather than the UI thread.
   */
  @JavascriptInterface
  public void clearCache(){activity.taskExecutor.execute(new MenuActionTask(this,3));}

  @JavascriptInterface
  public void miniVisible(boolean visible){activity.runOnUiThread(new PermissionTask(this,visible,2));}

  /**
   * state is capped at 2000 characters; enabled is passed through unchecked.
   */
  @JavascriptInterface
  public void setEqualizer(boolean enabled,String state){if(state==null||state.length()>2000)return;activity.runOnUiThread(new TaskRunnable(this,enabled,state));}
}
