/*
 * Shows a list of recommended apps fetched when the dialog opens. onCreate starts a background
 * thread that downloads an XML feed over HTTP GET and parses it into mList. The thread then posts
 * back through the Handler made in the constructor, which is bound to the thread that built the
 * dialog, so the rows are added there. Each entry whose package differs from this app's package
 * becomes a list_recommend row with an icon, a title and a text, and tapping a row opens its url
 * with ACTION_VIEW. If the download or parse fails, the error is logged and no rows appear.
 */
package com.zenlalix.varyofsoundcut.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenlalix.varyofsoundcut.R;
import com.zenlalix.varyofsoundcut.util.ParseXmlService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

public class RecommendDialog extends Dialog
{
	/**
	 * Address of the recommendation feed read by getRecommend.
	 */
	private final String URL = "https://files.example/recommend.xml?dl=0";

	private LinearLayout content;
	private Handler mHandler;
	/**
	 * Written by the background thread and read by the posted runnable; stays null if the fetch
	 * fails.
	 */
	private List<HashMap<String, String>> mList;
	
	private Context context;// 上下文

	/**
	 * Every constructor sets context. The layout runnable and addLayout both dereference it.
	 */
	public RecommendDialog(Context context)
	{
		super(context);
		mHandler = new Handler();
		this.context = context;
	}


	public RecommendDialog(Context context, int theme)
	{
		super(context, theme);
		mHandler = new Handler();
		this.context = context;
	}


	protected RecommendDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
		mHandler = new Handler();
		this.context = context;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_recommend);

		content = (LinearLayout)findViewById(R.id.content);
		
		Button okBtn = (Button)findViewById(R.id.dialog_about_btn_ok);
		okBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				dismiss();
			}
		});
		
		// Network work stays off the dialog's thread; only the view changes are posted back.
		new Thread(new Runnable(){
			public void run(){
				getRecommend();  //耗时操作
				
				mHandler.post(new Runnable(){
					public void run(){
						//Layout Runnable
						if(mList == null)return;
						
						String packagename = context.getApplicationContext().getPackageName();
						
						for(HashMap<String,String> data : mList){
							// An entry without a package key gives null, which never equals the
							// package name, so that entry is still shown.
							if(!packagename.equals(data.get("package")) ){
				    			View view = addLayout(data);
				    			content.addView(view);
							}
						}
					}
				});
			}
		}).start();
		
	}

	
	private View addLayout(final HashMap<String,String> data){
		// Inflated with a null parent, so the layout params of the row's root in the XML are not
		// applied.
		View listview  =LayoutInflater.from(context).inflate(R.layout.list_recommend, null);

		listview.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(data.get("url")));
				// NEW_TASK is needed because the activity is started from the application context
				// rather than an Activity.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.getApplicationContext().startActivity(i);
			}
		});
		
		ImageView imgIcon = (ImageView)listview.findViewById(R.id.imgIcon);
		// The icon URL comes from the entry's icon key, and ImageLoader fills the view
		// asynchronously.
		ImageLoader.getInstance().displayImage(data.get("icon"), imgIcon);
		
		((TextView)listview.findViewById(R.id.txtTitle)).setText(data.get("name"));
		((TextView)listview.findViewById(R.id.txtContent)).setText(data.get("content"));
		return listview;	
	}
	
	private void getRecommend(){
		ParseXmlService service = new ParseXmlService();
		
		try{
			URL url = new URL(URL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Only a 10-second read timeout is set; connecting uses the default timeout.
			conn.setReadTimeout(10000);
			conn.setRequestMethod("GET");
			InputStream inStream = conn.getInputStream();
			try {
				mList = service.parseRecommendXml(inStream);
			} finally {
				// Runs even when parsing throws, so the stream and connection are always released.
				inStream.close();
				conn.disconnect();
			}
		} catch (Exception e)
		{
			// Any failure leaves mList as it was, so the posted runnable adds nothing.
			Log.e("update", String.valueOf(e));
			return;
		}
	}
}
