/*
 * Opens the ShareSDK one-key share screen for one dynamic. The detail-page link is built from the
 * configured base URI and the item id and is used as the title link, share link and site link. The
 * bundled share image is written once to app storage as a PNG, because the share screen takes an
 * image file path.
 */
package com.albeno.android.ui.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.albeno.android.R;
import com.albeno.android.util.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * 
 *	动态分享
 */
public class MessageShare {
	
	public static void doShare(Context context, String title, String content, String itemId){
		// Config.VERSION selects which entry of BASE_URIS is used, so the link's host follows that
		// setting.
		String infoUrl = Config.Uri.BASE_URIS[Config.VERSION] + "/sp/dynamic/detail.htm?infoId=" + itemId;
		BitmapDrawable bmpDraw = (BitmapDrawable) context.getResources().getDrawable(R.drawable.share_image);
		Bitmap bmp = bmpDraw.getBitmap();
        String imgName = "ShareImage.png";
        String path = context.getFilesDir() + File.separator + imgName;
        File file = new File(path);
        // The file is written only when it is missing, so later shares reuse it and a changed
        // drawable would not be picked up.
        if (!file.exists()) {
            try {
                OutputStream stream = new FileOutputStream(path);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.close();
            } catch (Exception e) {
                // A failed write is printed and its partial file removed, so the next share writes
                // it again; this share goes ahead with the same path.
                System.out.print(e);
                file.delete();
            }
        }
        
		// 分享
		// 初始化ShareSDK
		ShareSDK.initSDK(context);
		OnekeyShare oks = new OnekeyShare();
        // 关闭sso授权
        oks.disableSSOWhenAuthorize();
        // title标题
        oks.setTitle(title);
        // titleUrl是标题的网络链接
        oks.setTitleUrl(infoUrl);
        // text是分享文本
        oks.setText(content);
        // The path points to the PNG written above.
        oks.setImagePath(path);
        // url是分享链接
        oks.setUrl(infoUrl);
        // comment是对这条分享的评论
        oks.setComment(title);
        // site是分享此内容的网站名称
        oks.setSite(context.getApplicationContext().getString(R.string.app_name));
        // siteUrl是分享此内容的网站地址
        oks.setSiteUrl(infoUrl);
		//启动分享GUI
        oks.show(context);
	}
	
}
