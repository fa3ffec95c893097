/*
 * Chooses one promotional entry for another app from a downloaded text list and exposes its icon
 * and store link. loadAds works on a background thread: it resets this instance to the built-in
 * exit drawable, downloads the list to ads.txt in the app's files directory (primary URL first,
 * then the fallback), keeps rows with an enabled code whose package is neither this app nor
 * installed, adds a placeholder entry, picks one entry at random and downloads its first image
 * that decodes. The result is written into this same instance through populate, so the getters
 * return the placeholder until that thread finishes. A separate static counter of played games is
 * kept in SharedPreferences.
 */
package com.meldatia.game.color2048;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Random;

public class AdCampaign{
    /**
     * Drawable resource id; set to 0 when the icon comes from a downloaded bitmap instead.
     */
    private int iconRes;
    private String packageName;
    private String link;
    /**
     * Candidate image URLs; null for the placeholder and after a loaded ad is applied.
     */
    private ArrayList<String> urls;
    /**
     * Stays null until a downloaded image decodes.
     */
    private Bitmap icon = null;
    private final String adListUrl = "https://ads.example/ads/?id=list";
    private final String fallbackUrl = "https://drive.google.com/uc?id=YOUR_FILE_ID";

    private static String playedCountKey = "PLAYED_COUNT";

    /**
     * Streams the URL into "<output>.part" and moves it onto output only when exactly
     * Content-Length bytes arrived, so output is never left holding a partial body. Any exception
     * returns false.
     */
    private static boolean downloadFile(String url, File output) {
        try {
            URL u = new URL(url);
            URLConnection conn = u.openConnection();
            int contentLength = conn.getContentLength();

            // An unknown length (-1) or zero is refused because the copy loop counts down from a
            // known byte count.
            if (contentLength <= 0) return false;

            DataInputStream stream = new DataInputStream(u.openStream());

            File partial = new File(output.getPath() + ".part");
            DataOutputStream fos = new DataOutputStream(new FileOutputStream(partial));

            byte buffer[] = new byte[8192];
            int remaining = contentLength;
            try {
                while (remaining > 0) {
                    // Never asks for more than remains, e.g. 20000 bytes arrive as reads of 8192,
                    // 8192 and 3616.
                    int read = stream.read(buffer, 0, Math.min(buffer.length, remaining));
                    // Early end of stream leaves remaining above zero, which fails the check after
                    // the loop.
                    if (read < 0) break;
                    fos.write(buffer, 0, read);
                    remaining -= read;
                }
                fos.flush();
            } finally {
                stream.close();
                fos.close();
            }

            // A short body or a failed rename deletes the part file and reports failure.
            if (remaining > 0 || !partial.renameTo(output)) {
                partial.delete();
                return false;
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns 0 until the counter has been stored once.
     */
    public static int getPlayedCount(SharedPreferences preferences){
        return preferences.getInt(playedCountKey, 0);
    }

    public static void incrementPlayedCount(SharedPreferences preferences){
        int count = getPlayedCount(preferences);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        preferences.edit().putInt(playedCountKey, count + 1).apply();
    }

    private boolean isEnabledCode(String code){
        if(code.contains("R")){
            return false;
        }

        if(code.contains("I")){
            return false;
        }

        if(code.contains("G")){
            return true;
        }

        return false;
    }

    /**
     * NameNotFoundException is the only failure mapped to false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The intent is limited to the com.android.vending package; any exception, such as no activity
     * handling it, is swallowed and nothing opens.
     */
    public static void openInPlayStore(Context context, String url){
        try{
            Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setPackage("com.android.vending");
            context.startActivity(intent);
        }
        catch (Exception e){

        }
    }

    /**
     * Writes all five fields together inside one synchronized block; the constructors and the
     * loader thread both use it.
     */
    private synchronized void populate(String packageName, ArrayList<String> urls, int iconRes, Bitmap icon, String link){
        this.iconRes = iconRes;
        this.packageName = packageName;
        this.urls = urls;
        this.icon = icon;
        this.link = link;
    }

    public Bitmap getIcon(){
        return icon;
    }

    public int getIconRes(){
        return iconRes;
    }

    public ArrayList<String> getUrls(){
        return urls;
    }

    public String getStoreUrl(){
        // An empty package name marks the placeholder, which links to the publisher search page
        // instead of one app.
        if(packageName.isEmpty()){
            return "https://play.google.com/store/search?q=pub:EXAMPLE_STUDIO";
        }
        return "https://play.google.com/store/apps/details?id="+packageName;
    }

    /**
     * Returns at once; downloads and parsing run on a new thread that holds the given context.
     */
    public void loadAds(Context context){


        Thread t = new Thread() {
            @Override
            public void run() {
                super.run();

                // Resets to the placeholder first so the result of an earlier call is not kept if
                // this load fails.
                populate("", null, R.drawable.exit_meldatia, null, "");

                File file = new File(context.getFilesDir(),"ads.txt");

                boolean result = downloadFile(adListUrl, file);
                if(result == false){
                    result = downloadFile(fallbackUrl, file);
                }

                // Checks for the file rather than the download result, so an ads.txt left by an
                // earlier run is still used when both downloads fail.
                if(file.exists() == false){
                    return;
                }

                ArrayList<String> rows = new ArrayList<>();

                try {
                    BufferedReader reader = new BufferedReader(new FileReader(file));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        if(line.trim().isEmpty() == false){
                            rows.add(line);
                        }
                    }

                    reader.close();
                }
                catch (IOException e){

                }

                if(rows.isEmpty()){
                    return;
                }

                try{

                    ArrayList<AdCampaign> adList = new ArrayList<>();

                    String currentPackageName = context.getPackageName();

                    // Each row: package name, code, then one or more image URLs
                    for (String line:rows) {
                        // Only rows beginning with "com." count as entries; other lines are
                        // skipped.
                        if(line.startsWith("com.") == false){
                            continue;
                        }

                        line = line.replaceAll("\\s+","\t");

                        String[] parts = line.split("\\t");
                        // A row needs a package, a code and at least one more field.
                        if(parts.length < 3){
                            continue;
                        }

                        String packageName = parts[0].trim();
                        String code = parts[1].trim();

                        if(isEnabledCode(code) == false){
                            continue;
                        }

                        ArrayList<String> urls = new ArrayList<>();
                        for(int i = 2; i < parts.length; i++){
                            String url = parts[i];
                            // Fields not starting with "http" are dropped, so urls can end up
                            // empty.
                            if(url.trim().startsWith("http")) {
                                urls.add(url);
                            }
                        }

                        // Apps already on the device, and this app itself, are never promoted.
                        if(packageName.equals(currentPackageName) || isPackageInstalled(context, packageName)){
                            continue;
                        }

                        AdCampaign entry = new AdCampaign(packageName, urls);
                        adList.add(entry);

                    }

                    // The placeholder joins the draw; it has no URLs, so picking it returns below
                    // and the exit drawable stays.
                    adList.add(new AdCampaign("", R.drawable.exit_meldatia));

                    // Only the placeholder is left, so there is nothing to promote.
                    if(adList.size() == 1){
                        return;
                    }

                    // With two campaigns plus the placeholder, each of the three has a 1-in-3
                    // chance.
                    int index = new Random().nextInt(adList.size());
                    AdCampaign campaign  = adList.get(index);

                    if(campaign.urls == null || campaign.urls.isEmpty()){
                        return;
                    }

                    // URLs are tried in order and the first that decodes wins; an exception on any
                    // URL reaches the outer catch and ends the search.
                    for (String url: campaign.getUrls()
                    ) {
                        URL imgUrl = new URL(url);
                        Bitmap bitmap;
                        try (InputStream stream = imgUrl.openConnection().getInputStream()) {
                            bitmap = BitmapFactory.decodeStream(stream);
                        }

                        if(bitmap != null){
                            // iconRes 0 together with a non-null icon marks a downloaded image;
                            // link is "" for every entry built by these constructors.
                            populate(campaign.packageName, null, 0, bitmap, campaign.link);
                            break;
                        }
                    }
                }
                catch (Exception e){

                }
            }
        };

        t.start();
    }

    /**
     * Entry that shows a drawable resource instead of downloaded images.
     */
    public AdCampaign(String packageName, int iconRes){
        populate(packageName, null, iconRes, null, "");
    }

    /**
     * Entry built from a list row; its icon is downloaded only if it is picked.
     */
    public AdCampaign(String packageName, ArrayList<String> urls){
        populate(packageName, urls, 0, null, "");
    }

    /**
     * Starts as the placeholder that loadAds later replaces.
     */
    public AdCampaign(){
        populate("", null, R.drawable.exit_meldatia, null, "");
    }
}
