/*
 * Sets a thumb's bitmap on an ImageView from the view's own message queue, holding both weakly so
 * neither is kept alive.
 */
package com.obnomex.util.thumbs;

import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class SetThumbBitmap implements Runnable {

	WeakReference<ImageView> imageView;
	WeakReference<Thumb> thumbRef;
	
	public SetThumbBitmap( ImageView view, Thumb thumb ) {
		// With no view nothing is posted.
		if ( view == null ) return;
		
		this.imageView = new WeakReference<ImageView>( view );
		this.thumbRef = new WeakReference<Thumb>( thumb );
		
		view.post( this );
		view.postInvalidate();
		
	}
	
	@Override
	public void run(){
		ImageView iv = imageView.get();
		if ( iv == null ) return;
		Thumb thumb = thumbRef.get();
		if ( thumb == null ){
			// A collected thumb clears the image.
			iv.setImageBitmap( null );
		} else{
			iv.setImageBitmap( thumb.getBitmap() );
		}
	}
}
