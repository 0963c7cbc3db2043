/*
 * Fetches per-page XML feeds of overlay objects for an open PDF edition, downloads an image for
 * each video, gallery or link object, and stamps each image onto its PDF page as a rubber-stamp
 * annotation with a borderless URI link over it. Page numbers go from queuePages onto a download
 * stack; each fetched feed is parsed into objectMap. loadPage then takes pages from the render
 * queue, fetches their bitmaps, and once a page's bitmaps are all present moves its objects into a
 * shared queue that is drained under the document lock. A page enters the render queue only after
 * pageDownloaded or pageChange reports it, and stamped objects are recorded per page so they are
 * reported as served again whenever that page is shown. destroy sets a flag that the queuing,
 * parsing and rendering steps check before doing work.
 */
package com.sollario.android.reader.framework.activities.tabs.reader.atex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;

import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.download.PS_AtexBitmapRetriever;
import com.sollario.android.reader.framework.download.PS_AtexBitmapRetriever.AtexBitmapRetrieverListener;
import com.sollario.android.reader.framework.xml.atex.PS_AtexHandler;
import com.sollario.android.reader.framework.xml.atex.PS_AtexHandler.AtexObject;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.httputils.PS_HttpRetriever;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParserException;

import pdftron.Common.Matrix2D;
import pdftron.Common.PDFNetException;
import pdftron.PDF.Action;
import pdftron.PDF.Annot;
import pdftron.PDF.Annots.Link;
import pdftron.PDF.Annots.RubberStamp;
import pdftron.PDF.ColorPt;
import pdftron.PDF.Element;
import pdftron.PDF.ElementBuilder;
import pdftron.PDF.ElementWriter;
import pdftron.PDF.Image;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Page;
import pdftron.PDF.Rect;
import pdftron.SDF.Obj;

public class PS_AtexLoader {

	/**
	 * Base address of the feed; the edition id and the page number are appended as query
	 * parameters.
	 */
	private static String SOURCE_URL = "https://editions.example/reader6/get_pxml.aspx?edid=";
	
	private Context context;
	private PS_Application application;
	private PDFViewCtrl viewCtrl;
	private PDFDoc doc;
	private PS_AtexHandler xmlParser;
	private Handler handler;
	private boolean isFinished = false;
	/**
	 * Pages whose rendering has started; pageChange checks it so a page is not stamped twice.
	 */
	private HashMap<Integer,Boolean> renderFlags = new HashMap<Integer, Boolean>();
	/**
	 * Parsed object list per page; a key here means the feed arrived, and queuePage then skips
	 * that page.
	 */
	private HashMap<Integer,List<AtexObject>> objectMap = new HashMap<Integer,List<AtexObject>>();
	/**
	 * Pages reported through pageDownloaded.
	 */
	private HashMap<Integer,Boolean> downloadFlags = new HashMap<Integer, Boolean>();
	/**
	 * Stack of pages to fetch, so the last page pushed is fetched first.
	 */
	private Stack<Integer> downloadQueue = new  Stack<Integer>();
	private Stack<Integer> renderQueue = new  Stack<Integer>();
	private HashMap<Integer,LinkedList<AtexObject>> objectQueues = new HashMap<Integer, LinkedList<AtexObject>>();
	/**
	 * Objects already stamped, grouped by page; it is filled from worker threads, so every access
	 * synchronizes on the map itself.
	 */
	private HashMap<Integer,ArrayList<AtexObject>> adServeList = new HashMap<Integer, ArrayList<AtexObject>>();
	private String eid,pid;
	private String pubName;
	private int pageCount = 0;
	
	public PS_AtexLoader(Context context, PS_Edition edition, PDFViewCtrl mPDFView, int pageCount){
		this.context = context;
		this.application = (PS_Application)context.getApplicationContext();
		this.eid = edition.editionguid;
		this.pid = edition.pubguid;
		this.pubName = edition.pubName;
		this.viewCtrl = mPDFView;
		this.doc = viewCtrl.getDoc();
		this.handler = new Handler();
		this.xmlParser = new PS_AtexHandler(eid,pid,pubName);
		this.pageCount = pageCount;
		
		// Starting at page 0 pushes 2 and then 1, since the other candidates fall outside
		// 1..pageCount, so page 1 is fetched first.
		queuePages(0);
	}	
	
	
	/**
	 * Pushes the farthest neighbours first and pnum last, so the stack pops pnum, then pnum+1,
	 * pnum-1, pnum+2, pnum-2; for pnum 5 it pushes 3,7,4,6,5 and fetches 5,6,4,7,3.
	 */
	private void queuePages(int pnum){
		if(!isFinished){
			queuePage(pnum-2);
			queuePage(pnum+2);
			queuePage(pnum-1);
			queuePage(pnum+1);
			queuePage(pnum);
			tryDownloadPage();
		}
	}
	
	/**
	 * Page numbers are 1-based; a page that is out of range, already waiting or already parsed is
	 * not pushed again.
	 */
	private void queuePage(int pnum){
		if(!isFinished && pnum>0 && pnum<=pageCount && !downloadQueue.contains(pnum) && !objectMap.containsKey(pnum))
			downloadQueue.push(pnum);
	}
	
	private void tryDownloadPage(){
		if(downloadQueue.size()>0){
			downloadPage(downloadQueue.pop());
		}
	}
	
	/**
	 * Each finished fetch pops the next page, so one call starts a chain that empties the stack.
	 */
	private void downloadPage(final int pnum){
		Log.d("Atex",SOURCE_URL + eid + "&pnum=" + pnum);
		new PS_HttpRetriever(context,SOURCE_URL + eid + "&pnum=" + pnum, new PS_HttpRetriever.HttpRetrieverListener() {
			
			@Override
			public void finished(String text) {
				if(!isFinished){
					Log.i("Atex","Downloaded atex page feed: " + pnum);
					List<AtexObject> objects;
					try {
						// If parsing throws, nothing is stored for the page, so a later queuePage
						// can push it again.
						objects = xmlParser.parse(text);
						objectMap.put(pnum, objects);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// A page already waiting in the render queue for this feed can now be picked
					// up.
					loadPage();
					
					tryDownloadPage();
				}
			}
			
			@Override
			public void cancelled() {}
		}).execute();
	}
	
	
	/**
	 * Runs on a new thread: marks the page as downloaded, adds it to the render queue once, and
	 * tries to start loading.
	 */
	public void pageDownloaded(final int pnum){
		new Thread(new Runnable() {
			public void run() {
				Log.i("Atex","page downloaded: " + pnum);
				downloadFlags.put(pnum, true);
				if(!renderQueue.contains(pnum))
					renderQueue.add(pnum);
				loadPage();
			}
		}).start();
	}
	
	public void pageChange(int pnum){
		Log.i("Atex","page change: " + pnum);
		queuePages(pnum);
		// Feed parsed and page downloaded: render now unless it has started already; downloaded
		// but feed still missing: wait in the render queue until downloadPage calls loadPage.
		if(objectMap.containsKey(pnum) && downloadFlags.containsKey(pnum)){
			if(!renderFlags.containsKey(pnum))
				loadPage(pnum);
		}else if(downloadFlags.containsKey(pnum) && !renderQueue.contains(pnum)){
			renderQueue.add(pnum);
		}
		// Objects already stamped on this page are reported as served again each time the page is
		// shown.
		synchronized(adServeList){
			ArrayList<AtexObject> pageList = adServeList.get(pnum);
			if(pageList!=null)
				for(final AtexObject obj:pageList){
					application.atexObjectServed(context, obj);
				}
		}
	}


	/**
	 * Walks a copy of the stack from oldest entry to newest, so removing entries does not disturb
	 * the loop, and starts at most one page per call.
	 */
	private void loadPage(){
		Log.i("Atex","loadPage, line: 185");
		// Only a page whose feed has arrived leaves the render queue; the others keep waiting.
		for(Integer pnum : new ArrayList<Integer>(renderQueue))
			if(objectMap.containsKey(pnum) && renderQueue.remove(pnum)){
				loadPage(pnum);
				return;
			}
	}
	
	
	/**
	 * On a background thread, keeps only OVIDEO, OGALLERY and OLINK objects and starts one bitmap
	 * download for each; a page with none of these gets no downloads and nothing stamped.
	 */
	private void loadPage(final int pnum){
		new Thread(new Runnable() {
				public void run() {
					if(!isFinished){
						if(doc!=null && objectMap.get(pnum)!=null){
							try{
								renderFlags.put(pnum, true);
								Log.i("Atex","Rendering page: " + pnum);
								final List<AtexObject> objects = objectMap.get(pnum);
								objectQueues.put(pnum, new LinkedList<AtexObject>());
								final LinkedList<AtexObject> objectQueue = objectQueues.get(pnum);
								
								for(AtexObject object:objects){
									if(object.type.equals("OVIDEO") || object.type.equals("OGALLERY") || object.type.equals("OLINK")){
										objectQueue.add(object);
									}
								}
								
								for(final AtexObject object:objectQueue){
									String resourceUrl = getFileName(object);
									new PS_AtexBitmapRetriever(context, resourceUrl, object.fileExt,new AtexBitmapRetrieverListener() {
										
										@Override
										public void finished(String bitmapFile) {
											object.pnum = pnum;
											object.bitmapFile = bitmapFile;
											object.readyToRender = true;
											
											// The page is handed to renderPage only once every
											// object in its queue has its bitmap file.
											boolean readyToRender = true;
											for(final AtexObject obj:objectQueue){
												if(!obj.readyToRender){
													readyToRender = false;
													break;
												}
											}
											if(readyToRender){
												renderPage(pnum);
											}
										}
										
										@Override
										public void cancelled() {}
									}).execute();
								}
								// Moves on to the next queued page while this page's bitmaps are
								// still downloading.
								loadPage();
							}catch(Exception e){e.printStackTrace();}
					}}}}).start();
	}
	/**
	 * Empties the page's queue into the shared render queue, so objects from several pages are
	 * stamped in arrival order.
	 */
	private void renderPage(int pnum){
		Log.i("Atex","renderPage: " + pnum);
		LinkedList<AtexObject> objectQueue = objectQueues.get(pnum);
		while(objectQueue.size()>0){
			objectRenderQueue.add(objectQueue.removeFirst());
		}
		tryRenderObject();
	}
	
	private LinkedList<AtexObject> objectRenderQueue = new LinkedList<AtexObject>();
	/**
	 * Set while the queue is being drained, so the view is refreshed once, after the last object.
	 */
	private boolean renderInProgress = false;
	/**
	 * Stamps one object while holding the document's try-lock, then recurses for the next; if the
	 * document is busy it retries through the handler after 200 ms, and an empty queue after a run
	 * triggers a single viewCtrl.update.
	 */
	private synchronized void tryRenderObject(){
		Log.i("AtexRender","tryRenderObject: ");
		if(objectRenderQueue.size()>0){
			renderInProgress = true;
			try{
				if(doc.tryLock()){
					try{
						renderObject(objectRenderQueue.removeFirst());
					}finally{
						doc.unlock();
					}
					tryRenderObject();
				}else{
					// document is busy, retry shortly
					handler.postDelayed(new Runnable(){
						@Override
						public void run() {
							tryRenderObject();
						}
					}, 200);
				}
			} catch (PDFNetException e) {
				e.printStackTrace();
			}
		}else if(renderInProgress){
			viewCtrl.update();
			renderInProgress = false;
		}
	}
	
	/**
	 * Decoded bitmaps keyed by file path, so an image shared by several objects is decoded once.
	 */
	private HashMap<String,Bitmap> atexBitmaps = new HashMap<String,Bitmap>();
	private void renderObject(final AtexObject object){
		if(!isFinished){
			try {
				Bitmap thisBitmap = atexBitmaps.get(object.bitmapFile);
				if(thisBitmap==null){
					File file = new File(object.bitmapFile);  
					final FileInputStream fis = new FileInputStream (file);
					final BitmapFactory.Options bfOptions=new BitmapFactory.Options();
					bfOptions.inDither=true;                  
					bfOptions.inPurgeable=true;         
					bfOptions.inInputShareable=true;
					try {
						thisBitmap = BitmapFactory.decodeStream(fis, null, bfOptions);
					} finally {
						try { fis.close(); } catch (IOException e) { e.printStackTrace(); }
					}
					atexBitmaps.put(object.bitmapFile, thisBitmap);
				}
				final Image img = Image.create(doc, thisBitmap);
				final Page page = doc.getPage(object.pnum);
				
				double pageX = page.getPageWidth();
				double pageY = page.getPageHeight();

				// object positions are percentages from the top; PDF coordinates start at the bottom
				double x1 = (double)object.xpos;
				// Example on a 600 by 800 point page with xpos 10, ypos 20, width 30, height 25:
				// y1 is 55, giving a rectangle from (60, 440) to (240, 640), whose top edge 640
				// equals 800 minus 20 percent of 800.
				double y1 = 100.0-(double)(object.ypos+object.height);
				double absX1 = (pageX/100.0)*x1;
				double absY1 = (pageY/100.0)*y1;
				
				double absWidth = (pageX/100.0)*(double)object.width;
				double absHeight = (pageY/100.0)*(double)object.height;
				
				double absX2 = absX1+absWidth;
				double absY2 = absY1+absHeight;
				
				Rect paddedRect = new Rect(absX1, absY1, absX2, absY2);
				
				// The image stamp is added before the link, so the link lies on top with the same
				// rectangle; its URI is the object's string form.
				RubberStamp stamp = RubberStamp.create(doc, paddedRect);
				stamp.setAppearance(CreateImageAppearance(doc, img));
				page.annotPushBack(stamp);
				
				Link linkAnnot = Link.create(doc,paddedRect, Action.createURI(doc, object.toString()));
				Annot.BorderStyle bs = linkAnnot.getBorderStyle();
				bs.setWidth(0.0);
				linkAnnot.setBorderStyle(bs);
				page.annotPushBack(linkAnnot);
				
				Log.i("Atex","Rendering object: " + object.bitmapFile + " , on page: " + object.pnum);
				// Recording and reporting the served object run on a separate thread, outside the
				// document lock.
				new Thread(new Runnable() {
					public void run() {
						synchronized(adServeList){
							ArrayList<AtexObject> pageList = adServeList.get(object.pnum);
							if(pageList==null){
								pageList = new ArrayList<PS_AtexHandler.AtexObject>();
								adServeList.put(object.pnum, pageList);
							}
							pageList.add(object);
						}
						application.atexObjectServed(context, object);
					}
				}).start();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			} catch (PDFNetException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds a Form XObject that draws the image with an identity matrix, and sets its BBox to the
	 * image's bounding box; it may return null if PDFNet throws.
	 */
	private static Obj CreateImageAppearance(PDFDoc doc, Image img) {
		Obj obj= null;
		try {
			ElementBuilder builder = new ElementBuilder();
			ElementWriter writer = new ElementWriter();
			writer.begin(doc);
			
			Element element = builder.createImage(img, new Matrix2D());
			Rect bbox = element.getBBox();
			element.getGState().setFillOpacity(1.0);
			writer.writeElement(element);
			
			obj = writer.end();
			writer.destroy();
			builder.destroy();
			
			// set the appearance stream's bounding box to be the same as the original image
			obj.putRect("BBox", bbox.getX1(), bbox.getY1(), bbox.getX2(), bbox.getY2());
			obj.putName("Subtype", "Form");
		} catch (PDFNetException e) {
			e.printStackTrace();
		}
		return obj;
	} 
	
	/**
	 * The first two characters of the file name become nested folders: source "s", file "ab12",
	 * extension "jpg" gives "s/a/b/ab12.jpg"; a file name shorter than two characters makes charAt
	 * throw.
	 */
	private static String getFileName(AtexObject object) {
		return object.source + "/" + object.file.charAt(0) + "/" + object.file.charAt(1) + "/" + object.file + "." + object.fileExt;
	}

	/**
	 * Left-pads the hex text to six digits and adds '#', so "ff" becomes "#0000ff"; it returns
	 * null if parsing fails.
	 */
	private static ColorPt getColor(String color) {
		try{
			while(color.length()<6){
				color = "0" + color;
			}
			color = "#" + color;
			int c = Color.parseColor(color);
			
			double d = (double)Color.red(c)/255.0;
			double d1 =(double)Color.green(c)/255.0;
			double d2 = (double)Color.blue(c)/255.0;
			
			ColorPt col = new ColorPt(0.7, 0, 0);
			
			return col;
		}catch(Exception e){e.printStackTrace();}
		return null;
	}
	
	/**
	 * Downloads already running still complete, but their callbacks check the flag and do nothing.
	 */
	public void destroy(){
		isFinished = true;
	}

}
