/*
 * Downloads a recommended app's APK on a background thread and then installs or opens it. download
 * claims a single process-wide slot, so only one file downloads at a time. The worker picks a
 * directory and either reuses an existing file whose MD5 matches or streams the URL to disk.
 * Afterwards it compares the APK's version code with the installed package to either launch the
 * app or hand the file to installApk. The slot is released on completion, on failure and on every
 * early return, and reports go through RecommendReportManager and AdOperateManager.
 */
package com.obnorex.merge.recommend.download;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.obnorex.merge.manager.AdOperateManager;
import com.obnorex.merge.manager.RecommendReportManager;
import com.obnorex.merge.util.Md5Util;
import com.obnorex.merge.util.SdkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载工具
 */
public final class AppDownloader {
    // 当前正在下载
    private static volatile String activeDownload = "";
    /**
     * Recommendation id and slot position, recorded by download before the worker starts; the
     * worker reads them for impression and install reports.
     */
    private int recommendId = 0;
    private int recommendPosition = 0;
    /**
     * Chosen per download: the public Download folder when write permission is granted, otherwise
     * the app cache directory.
     */
    private String downloadDir;
    /**
     * Percent of bytes received, updated after every read.
     */
    private int progress;
    private boolean cancelled = false;
    private String versionName = "1.0";

    /**
     * Opens the system installer for file. From Android N, a content URI from FileProvider with
     * authority packageName + ".qmfileProvider" and a read grant is needed, because file URIs
     * cannot be shared across apps there; older versions use a file URI in a new task. The
     * activity starts only if some app resolves the intent, but reportInstall is sent either way,
     * and any error is only printed.
     */
    private void installApk(final File file) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri apkUri = FileProvider.getUriForFile(SdkInfo.getActivity(), SdkInfo.getActivity().getPackageName() + ".qmfileProvider", file);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            if (SdkInfo.getActivity().getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                SdkInfo.getActivity().startActivity(intent);
            }
            RecommendReportManager.getInstance().reportInstall(this.recommendPosition);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void download(final String url, final String md5, final int recommendId, final int position) {
        // The name is the text after the last slash; for example, a URL ending in /files/game.apk
        // gives game.apk. A URL with no slash gives the whole URL, since lastIndexOf returns -1.
        final String apkName = url.substring(url.lastIndexOf("/") + 1);
        boolean idle;
        // Check and claim happen under one class-wide lock, so two callers, even on different
        // instances, cannot both see the shared static slot as empty.
        synchronized (AppDownloader.class) {
            // 在启动下载线程前占用，连续点击时只有一次下载
            idle = "".equals(AppDownloader.activeDownload);
            if (idle) {
                AppDownloader.activeDownload = apkName;
            }
        }
        if (idle) {
            // The worker reads these through AppDownloader.this, so they must be set before the
            // thread is started.
            this.recommendId = recommendId;
            this.recommendPosition = position;
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        // Without mounted external storage nothing is done; the finally block
                        // still frees the slot.
                        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            return;
                        }

                        if (ContextCompat.checkSelfPermission(SdkInfo.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            String rootStoragePath = Environment.getExternalStorageDirectory() + "/";
                            AppDownloader.this.downloadDir = rootStoragePath + "Download";
                        } else {
                            AppDownloader.this.downloadDir = SdkInfo.getActivity().getCacheDir().getPath();
                        }

                        File downloadDir = new File(AppDownloader.this.downloadDir);
                        if (!downloadDir.exists()) {
                            // mkdir creates only the last directory level; if it fails, opening
                            // the output file later throws and the download ends in the catch.
                            downloadDir.mkdir();
                        }

                        File apkFile = new File(AppDownloader.this.downloadDir, apkName);
                        // 已下载且校验一致：已安装同版本或更新版本则直接打开，否则安装
                        if (apkFile.exists() && Md5Util.fileMd5(AppDownloader.this.downloadDir + "/" + apkName).equalsIgnoreCase(md5)) {
                            File file = new File(AppDownloader.this.downloadDir, apkName);
                            if (file.exists()) {
                                AdOperateManager.getInstance().countRecommendImpression(AppDownloader.this.recommendId, AppDownloader.this.recommendPosition);
                                PackageManager packageManager = SdkInfo.getActivity().getPackageManager();
                                PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(AppDownloader.this.downloadDir + "/" + apkName, PackageManager.GET_ACTIVITIES);
                                if (archiveInfo != null) {
                                    String packageName = archiveInfo.packageName;
                                    long versionCode = 0;

                                    // Before Android P only the int versionCode exists; from P,
                                    // getLongVersionCode also carries the upper 32 bits.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                        versionCode = archiveInfo.versionCode;
                                    } else {
                                        versionCode = archiveInfo.getLongVersionCode();
                                    }

                                    try {
                                        PackageInfo pkgInfo = packageManager.getPackageInfo(packageName, 0);
                                        if (pkgInfo != null) {
                                            long installedVersionCode = 0;
                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                                installedVersionCode = pkgInfo.versionCode;
                                            } else {
                                                installedVersionCode = pkgInfo.getLongVersionCode();
                                            }

                                            // Example: an APK at version 12 with 12 installed
                                            // launches the app, and with 11 installed it installs;
                                            // a package that is not installed throws
                                            // NameNotFoundException and is also installed.
                                            if (installedVersionCode >= versionCode) {
                                                Intent launchIntentForPackage = packageManager.getLaunchIntentForPackage(packageName);
                                                if (launchIntentForPackage != null) {
                                                    SdkInfo.getActivity().startActivity(launchIntentForPackage);
                                                }
                                            } else {
                                                AppDownloader.this.installApk(file);
                                            }
                                        } else {
                                            AppDownloader.this.installApk(file);

                                        }
                                    } catch (PackageManager.NameNotFoundException ex) {
                                        ex.printStackTrace();
                                        AppDownloader.this.installApk(file);
                                    }
                                } else {
                                    // An APK the package manager cannot parse is still passed to
                                    // the installer.
                                    AppDownloader.this.installApk(file);
                                }
                            }

                            return;
                        }

                        // Posted to the UI thread because a Toast needs a Looper thread and this
                        // code runs on the worker.
                        SdkInfo.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                Toast.makeText(SdkInfo.getActivity(), "已开始下载", Toast.LENGTH_LONG).show();
                            }
                        });
                        // The output is opened before connecting, so a failed connection leaves a
                        // partial or empty file that fails the MD5 check on the next attempt and
                        // is then overwritten.
                        FileOutputStream fileOutput = new FileOutputStream(apkFile);
                        URL apkUrl = new URL(url);
                        HttpURLConnection conn = (HttpURLConnection) apkUrl.openConnection();
                        conn.connect();
                        InputStream inStream = conn.getInputStream();
                        int totalSize = conn.getContentLength();
                        byte[] buf = new byte[1024];
                        int downSize = 0;
                        while (!AppDownloader.this.cancelled) {
                            int numRead = inStream.read(buf);
                            downSize += numRead;
                            // Example: 524288 of 2097152 bytes gives 25.
                            AppDownloader.this.progress = (int) ((float) downSize / totalSize * 100);
                            // A negative count marks the end of the stream, so the report, the MD5
                            // check and the install decision run once, after all bytes are
                            // written.
                            if (numRead < 0) {
                                RecommendReportManager.getInstance().reportDownloaded(position);
                                fileOutput.close();
                                File file = new File(AppDownloader.this.downloadDir, apkName);
                                if (file.exists() && Md5Util.fileMd5(AppDownloader.this.downloadDir + "/" + apkName).equalsIgnoreCase(md5)) {
                                    AdOperateManager.getInstance().countRecommendImpression(AppDownloader.this.recommendId, AppDownloader.this.recommendPosition);
                                    PackageManager packageManager = SdkInfo.getActivity().getPackageManager();
                                    PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(AppDownloader.this.downloadDir + "/" + apkName, PackageManager.GET_ACTIVITIES);
                                    if (archiveInfo != null) {
                                        String packageName = archiveInfo.packageName;
                                        long versionCode = 0;

                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                            versionCode = archiveInfo.versionCode;
                                        } else {
                                            versionCode = archiveInfo.getLongVersionCode();
                                        }

                                        try {
                                            PackageInfo pkgInfo = packageManager.getPackageInfo(packageName, 0);
                                            if (pkgInfo != null) {
                                                long installedVersionCode = 0;
                                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                                    installedVersionCode = pkgInfo.versionCode;
                                                } else {
                                                    installedVersionCode = pkgInfo.getLongVersionCode();
                                                }

                                                if (installedVersionCode >= versionCode) {
                                                    Intent launchIntentForPackage = packageManager.getLaunchIntentForPackage(packageName);
                                                    if (launchIntentForPackage != null) {
                                                        SdkInfo.getActivity().startActivity(launchIntentForPackage);
                                                    }
                                                } else {
                                                    AppDownloader.this.installApk(file);
                                                }
                                            } else {
                                                AppDownloader.this.installApk(file);

                                            }
                                        } catch (PackageManager.NameNotFoundException ex) {
                                            ex.printStackTrace();
                                            AppDownloader.this.installApk(file);
                                        }
                                    } else {
                                        AppDownloader.this.installApk(file);
                                    }
                                } else if (file.exists()) {
                                    file.delete();
                                }
                                // Freed here as well as in finally; the break then leads to
                                // closing the streams.
                                AppDownloader.activeDownload = "";
                                break;
                            }

                            // Only the bytes actually read are written, so a short read does not
                            // pad the file.
                            fileOutput.write(buf, 0, numRead);
                        }
                        fileOutput.close();
                        inStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs after every exit from run, including the early returns and any
                        // caught exception, so a failed or skipped download never blocks later
                        // ones.
                        AppDownloader.activeDownload = "";
                    }
                }
            }).start();
        } else {
            // Another download holds the slot, possibly started from another instance; this call
            // only tells the user and starts nothing.
            SdkInfo.getActivity().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    Toast.makeText(SdkInfo.getActivity(), "正在下载", Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
