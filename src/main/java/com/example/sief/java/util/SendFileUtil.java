/*
 * Sends local files to peers by publishing each one at a URL on this device and messaging each
 * receiver a JSON description of it. initSendFile stops earlier native send helpers, starts
 * libsend.so on port 25481 over a spfile folder under the work directory, and links each file into
 * that folder under a name made unique by its modification time. Every user and file pair becomes
 * an SPTransTask, keyed in TransTaskMap by URL plus user ID. The pause, cancel and continue
 * methods later look tasks up in that map and message the matching peer. Optional FileSendPlan
 * hooks report start, per-task progress and completion.
 */
package com.example.sief.java.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.MediaStore.Video.Thumbnails;

import com.example.sief.R;
import com.example.sief.pa.SPTransTask;
import com.example.sief.pa.SPUserInfo;
import com.example.sief.pa.SharpenIEF;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.conn.util.InetAddressUtils;
import org.wlf.filedownloader.base.Log;

public class SendFileUtil {

    /**
     * Live task registry shared by initSendFile and the pause, cancel and continue methods; the
     * concurrent map lets other threads read it through getAllSendFileInfoMap while tasks are
     * added.
     */
    Map<String, SPTransTask> TransTaskMap = new ConcurrentHashMap<String, SPTransTask>();

    /**
     * Taken once when the object is built, so the message and JSON helpers come from the same
     * SharpenIEF instance for the life of this object.
     */
    SharpenIEF sharpenIEF = SharpenIEF.getInstance();
    MessageUtils messageUtils = sharpenIEF.getMessageUtils();
    JsonUtil jsonUtil = sharpenIEF.getJsonUtils();

    /**
     * 初始化发送文件
     * @param userInfoList
     * @param fileList
     * @param workDir
     */
    public Map<String, SPTransTask> initSendFile(List<SPUserInfo> userInfoList, List<String> fileList, String workDir) {

        // The link folder must exist before the ln -s calls below, which write into it.
        File file_tem = new File(workDir + "/spfile");
        if (!file_tem.exists()) {
            file_tem.mkdirs();
        }

        // kill is given the output of libpause.so run with each library's path, before libsend.so
        // is started again below.
        ShellUtils.execCommand(
                "kill `/data/data/com.example.sief/lib/libpause.so /data/data/com.example.sief/lib/libsend.so`", false, true);
        ShellUtils.execCommand(
                "kill `/data/data/com.example.sief/lib/libpause.so /data/data/com.example.sief/lib/libspget.so`", false, true);
        fileSendStart();

        // Counts across all users and files, so 2 users with 3 files each report task IDs 0 to 5
        // to fileSendPlan.
        int taskID = 0;
        for (int i = 0; i < userInfoList.size(); i++) {

            for (int j = 0; j < fileList.size(); j++) {
                File file = new File(fileList.get(j));
                // Runs on every pass of the inner loop with the same port and folder.
                ShellUtils.execCommand(workDir + "/lib/" + "libsend.so" + " -p " + "25481" + " -h " + workDir + "/spfile", false, true);
                // The link name is the file name followed by lastModified, so a.jpg changed at
                // 1000 is linked as a.jpg1000, and two files with the same name from different
                // folders get different links unless their times match.
                ShellUtils.execCommand("ln -s " + shellQuote(fileList.get(j)) + " " + shellQuote(workDir + "/spfile/" + file.getName() + file.lastModified()), false, true);
                String fileUrl = "http://" + getLocalHostIp() + ":" + "25481" + "/" + file.getName() + file.lastModified();
                int dotIndex = file.getName().lastIndexOf(".");
                // Keeps the dot, so a.tar.gz gives .gz, and a name without a dot gives an empty
                // type.
                String fileType = dotIndex >= 0 ? file.getName().substring(dotIndex, file.getName().length()) : "";
                Bitmap bitmap = equalsFileType(fileList.get(j));
                SPTransTask fileInfo = new SPTransTask(file.getName(), fileUrl + userInfoList.get(i).getUserID(), 0, bitmap, fileType, fileList.get(j), file.length(),
                        0L, 0.0F, 0, "0", userInfoList.get(i), fileUrl);
                TransTaskMap.put(fileUrl + userInfoList.get(i).getUserID(), fileInfo);
                String fileInfoJson = jsonUtil.packageFileTask(fileInfo);

                messageUtils.sendMessage(userInfoList.get(i).getUserPeer(), fileInfoJson);
                Log.d("发送方文件size", "发送方文件size" + TransTaskMap.size());
                fileSendPlan(taskID++);

            }
        }
        // Reported after all messages are sent, not when the receivers finish downloading.
        fileSendSucceed();
        return TransTaskMap;
    }

    // Wraps a value in single quotes so the shell takes it as one argument
    private static String shellQuote(String value) {
        // For example, O'Brien.mp4 becomes 'O'\''Brien.mp4': the quote closes, an escaped quote
        // follows, and the quote reopens.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    FileSendPlan fileSendPlan;

    public void setFileSendPlan(FileSendPlan fileSendPlan) {
        this.fileSendPlan = fileSendPlan;
    }

    private void fileSendError() {
        if (fileSendPlan != null) {
            fileSendPlan.fileSendError();
        }
    }

    private void fileSendStart() {
        if (fileSendPlan != null) {
            fileSendPlan.fileSendStart();
        }
    }

    private void fileSendSucceed() {
        if (fileSendPlan != null) {
            fileSendPlan.fileSendSucceed();
        }
    }

    private void fileSendPlan(int taskID) {
        if (fileSendPlan != null) {
            fileSendPlan.fileSendPlan(taskID);
        }
    }

    /**
     * 发送文件进度回调
     */
    public static class FileSendPlan {
        public void fileSendStart() {}

        public void fileSendSucceed() {}

        public void fileSendPlan(int taskID) {}

        public void fileSendError() {}

    }

    /**
     * 根据文件类型设置对应文件的缩略图。
     */
    public Bitmap equalsFileType(String bSrcFile) {
        Bitmap bitmap = null;
        try {
            int size = 240;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            File file2 = new File(bSrcFile);
            // With no dot, lastIndexOf gives -1 and the whole name becomes the suffix, which
            // matches no list and gets the generic icon.
            String suffix = file2.getName().substring(file2.getName().lastIndexOf(".") + 1, file2.getName().length());
            Log.d("file--name", suffix);
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            if (suffix.toLowerCase().equals("mp4") || suffix.toLowerCase().equals("3gp")
                    || suffix.toLowerCase().equals("mov") || suffix.toLowerCase().equals("avi")
                    || suffix.toLowerCase().equals("rm") || suffix.toLowerCase().equals("rmvb")
                    || suffix.toLowerCase().equals("mkv") || suffix.toLowerCase().equals("webm")
                    || suffix.toLowerCase().equals("3gpp") || suffix.toLowerCase().equals("trp")
                    || suffix.toLowerCase().equals("flv") || suffix.toLowerCase().equals("ts")
                    || suffix.toLowerCase().equals("vob") || suffix.toLowerCase().equals("mpg")
                    || suffix.toLowerCase().equals("wmv") || suffix.toLowerCase().equals("asf")
                    || suffix.toLowerCase().equals("f4v") || suffix.toLowerCase().equals("wmv") || suffix.toLowerCase().equals("dat")
                    || suffix.toLowerCase().equals("swf")) {
                bitmap = ThumbnailUtils.createVideoThumbnail(bSrcFile, Thumbnails.MICRO_KIND);
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, size, size, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            } else if (suffix.toLowerCase().equals("jpg") || suffix.toLowerCase().equals("gif") || suffix.toLowerCase().equals("png")
                    || suffix.toLowerCase().equals("bmp") || suffix.toLowerCase().equals("jpeg")) {
                android.util.Log.v("-----------------", "---------------");
                // With inJustDecodeBounds set, this call only fills outWidth and outHeight; the
                // returned bitmap is replaced below.
                bitmap = BitmapFactory.decodeFile(bSrcFile, options);
                options.inJustDecodeBounds = false;
                int h = options.outHeight;
                int w = options.outWidth;
                // Sample size is the smaller of the two ratios: 1000 by 600 gives 4 and 2, so be
                // is 2; an image under 240 pixels on a side gives 0, which is raised to 1.
                int beWidth = w / size;
                int beHeight = h / size;
                int be = 0;
                if (beWidth < beHeight) {
                    be = beWidth;
                } else {
                    be = beHeight;
                }
                if (be <= 0) {
                    be = 1;
                }
                options.inSampleSize = be;
                bitmap = BitmapFactory.decodeFile(bSrcFile, options);
                // Crops and scales the sampled image to exactly 240 by 240 and recycles the
                // intermediate bitmap.
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, size, size, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            } else if (suffix.toLowerCase().equals("xmf") || suffix.toLowerCase().equals("mp3") || suffix.toLowerCase().equals("ogg")
                    || suffix.toLowerCase().equals("wav") || suffix.toLowerCase().equals("m4a") || suffix.toLowerCase().equals("midi")
                    || suffix.toLowerCase().equals("amr") || suffix.toLowerCase().equals("aac") || suffix.toLowerCase().equals("ac3")
                    || suffix.toLowerCase().equals("aiff") || suffix.toLowerCase().equals("mp2") || suffix.toLowerCase().equals("ra")
                    || suffix.toLowerCase().equals("au") || suffix.toLowerCase().equals("wma") || suffix.toLowerCase().equals("mka")
                    || suffix.toLowerCase().equals("flac") || suffix.toLowerCase().equals("ape") || suffix.toLowerCase().equals("mpe")) {
                bitmap = BitmapFactory.decodeResource(sharpenIEF.mContext.getResources(), R.drawable.kuaichuan_fileicon_music);
            } else if (suffix.toLowerCase().equals("doc")
                    || suffix.toLowerCase().equals("wps") || suffix.toLowerCase().equals("umd")
                    || suffix.toLowerCase().equals("ebk") || suffix.toLowerCase().equals("chm")) {
                bitmap = BitmapFactory.decodeResource(sharpenIEF.mContext.getResources(), R.drawable.kuaichuan_fileicon_doc);
            } else if (suffix.toLowerCase().equals("xlsx")) {
                bitmap = BitmapFactory.decodeResource(sharpenIEF.mContext.getResources(), R.drawable.kuaichuan_fileicon_xlsx);
            } else if (suffix.toLowerCase().equals("ppt")) {
                bitmap = BitmapFactory.decodeResource(sharpenIEF.mContext.getResources(), R.drawable.kuaichuan_fileicon_ppt);
            } else if (suffix.toLowerCase().equals("txt")) {
                bitmap = BitmapFactory.decodeResource(sharpenIEF.mContext.getResources(), R.drawable.kuaichuan_fileicon_txt);
            } else if (suffix.toLowerCase().equals("pdf")) {
                bitmap = BitmapFactory.decodeResource(sharpenIEF.mContext.getResources(), R.drawable.kuaichuan_fileicon_pdf);
            } else if (suffix.toLowerCase().equals("apk")) {
                bitmap = BitmapFactory.decodeResource(sharpenIEF.mContext.getResources(), R.drawable.kuaichuan_fileicon_apk);
            } else {
                bitmap = BitmapFactory.decodeResource(sharpenIEF.mContext.getResources(), R.drawable.kuaichuan_fileicon_other);
            }
            media.release();
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Throwable t) {
        }
        if (bitmap == null) {
            Log.i("SendFileUtils", "缩略图生成失败——————————使用默认图片");
            bitmap = BitmapFactory.decodeResource(sharpenIEF.mContext.getResources(), R.drawable.imgbg);
        }
        return bitmap;
    }

    /**
     * Returns null when any step throws, since the exception is only printed.
     */
    public String getLocalIpAddress() {
        String ipaddress = null;
        try {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
            WifiInfo wifiinfo = wifiManager.getConnectionInfo();
            ipaddress = intToIp(wifiinfo.getIpAddress());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ipaddress;
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, or an empty
     * string if none exists or listing the interfaces fails.
     */
    public String getLocalHostIp() {
        String ipaddress = "";
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            // 遍历所用的网络接口
            while (en.hasMoreElements()) {
                // 得到每一个网络接口绑定的所有ip
                NetworkInterface nif = en.nextElement();
                Enumeration<InetAddress> inet = nif.getInetAddresses();
                // 遍历每一个接口绑定的所有ip
                while (inet.hasMoreElements()) {
                    InetAddress ip = inet.nextElement();
                    if (!ip.isLoopbackAddress() && InetAddressUtils.isIPv4Address(ip.getHostAddress())) {
                        ipaddress = ip.getHostAddress();
                        return ipaddress;
                    }
                }
            }
        } catch (SocketException e) {
            Log.e("feige", "获取本地ip地址失败");
            e.printStackTrace();
        }
        return ipaddress;

    }

    private WifiManager getSystemService(String wifiService) {
        return null;
    }

    /**
     * The int holds the address low byte first: 0x0100A8C0 gives 192.168.0.1.
     */
    private String intToIp(int paramInt) {
        return new StringBuilder().append(paramInt & 0xFF).append(".").append(0xFF & paramInt >> 8).append(".").append(0xFF & paramInt >> 16).append(".")
                .append(0xFF & paramInt >> 24).toString();
    }

    /**
     * Returns the field itself, so later additions, removals and clearMap are visible to the
     * caller.
     */
    public Map<String, SPTransTask> getAllSendFileInfoMap() {
        return TransTaskMap;
    }

    public void clearMap() {
        TransTaskMap.clear();
    }

    /**
     * Replaces the registry, so later initSendFile calls add to the given map, and lookups by tag
     * read from it.
     */
    public void setFileInfoMap(Map<String, SPTransTask> fileInfoMap) {
        TransTaskMap = fileInfoMap;
    }

    /**
     * State code 0 goes to the task's peer. An unknown tag leaves fileTransInfo null, and the next
     * line throws NullPointerException.
     */
    public void pauseFile(String taskTag) {
        SPTransTask fileTransInfo = TransTaskMap.get(taskTag);
        String json = jsonUtil.packageSendFileState(sharpenIEF.userInfo.getUserID(), fileTransInfo.getTaskTag(), 0);


        messageUtils.sendMessage(fileTransInfo.getMatchUserInfo().getUserPeer(), json);
    }

    public void cancelFile(String taskTag) {
        SPTransTask fileTransInfo = TransTaskMap.get(taskTag);
        String json = jsonUtil.packageSendFileState(sharpenIEF.userInfo.getUserID(), fileTransInfo.getTaskTag(), 1);
        // Removes by the task's own tag rather than the argument, then notifies the peer with
        // state code 1.
        TransTaskMap.remove(fileTransInfo.getTaskTag());
        messageUtils.sendMessage(fileTransInfo.getMatchUserInfo().getUserPeer(), json);
    }

    /**
     * Sends state code 2 to the peer and leaves the task in the map; an unknown tag throws as in
     * pauseFile.
     */
    public void continueFile(String taskTag) {
        SPTransTask fileTransInfo = TransTaskMap.get(taskTag);
        String json = jsonUtil.packageSendFileState(sharpenIEF.userInfo.getUserID(), fileTransInfo.getTaskTag(), 2);

        messageUtils.sendMessage(fileTransInfo.getMatchUserInfo().getUserPeer(), json);
    }

}
