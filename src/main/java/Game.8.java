/*
 * Draws the game's screen effects onto a 240 by 320 canvas and runs the intro sequence, all
 * through static state. The rectangle, gradient and ellipse fills write ARGB pixels into the
 * shared frameBuffer strip and hand it to SpriteSheet.drawPixelsClipped, so the strip holds only
 * the last call's contents. The progress bar and slider use Graphics primitives directly.
 * Particles exist only on stages whose levelKinds entry is 4: initParticles allocates them,
 * drawParticles moves and draws them each frame, and clearParticles drops them. updateIntro slides
 * two text lines in and leaves through changeState or the anchor actor.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

final class Game extends Canvas implements Runnable, PlayerListener {
 
	static SpriteSheet fontSmall; 
 
 
	public static SpriteSheet[] sprites2;

 
	private static Graphics graphics;


	/**
	 * cameraFallSpeed starts at -2048, which drawParticles turns into a speed of exactly 32.
	 */
	public static int frameCount2, keyState, gameTimer, cameraFallSpeed = -2048, currentStage;

 
	public static int counterA, healthB, charge; 

	public static int[] cameraBounds = new int[4]; 


	/**
	 * Indexed by currentStage; kind 4 enables particles and changes how the intro exits.
	 */
	static final int[] levelKinds = { 0, 0, 4, 0, 2, 4, 2, 3, 3 }; 


	public static Actor anchorObject;

 
	static int[] palette; 

	public static String[] choiceTexts = new String[ 15 ]; 

 



	static int animTick3, animSeq = -1;

 
	// one 240 x 24 strip of ARGB pixels, drawn repeatedly down the target area
	static int[] frameBuffer = new int[ 240 * 24 ];

	public static boolean cameraReset;

 
	static int[] particleAngles, particleSizes;

 
	/**
	 * The clip limits each 240-pixel-wide strip to the rectangle, so w above 240 leaves the right
	 * part unfilled; the clip is reset to the full screen afterwards, and drawing exceptions are
	 * discarded.
	 */
	static final void fillSolidRect( Graphics g, int x, int y, int w, int h, int color ) {
 
		for ( int i = 0; i < frameBuffer.length; i++ ) {
			frameBuffer[ i ] = color;
		}

		g.setClip( x, y, w, h );

		// Stepping by 24 tiles strips down the area; the clip trims the last one when h is not a
		// multiple of 24.
		for ( int i = y; i < y + h; i += 24 ) {
 
			try {
				SpriteSheet.drawPixelsClipped( g, frameBuffer, 0, 240, x, i, 240, 24, true );
			} catch ( Exception e1 ) { }
		}

		g.setClip( 0,0,240,320 );
	}
 
  
	// dir == 1 blends top to bottom, otherwise left to right
	static final void drawGradientRect( Graphics g, int x, int y, int w, int h, int color1, int color2, int dir ) {

 
		int c1a = ( color1 >> 24 ) & 0xff;
		int c1r = ( color1 >> 16 ) & 0xff;
		int c1g = ( color1 >> 8 ) & 0xff;
		int c1b = color1 & 0xff;

 
		int c2a = ( color2 >> 24 ) & 0xff;
		int c2r = ( color2 >> 16 ) & 0xff;
		int c2g = ( color2 >> 8 ) & 0xff;
		int c2b = color2 & 0xff;

 
		int tmp1 = 0, tmp2 = 0, tmp3 = 0, tmp4 = 0;

 
		g.setClip( x, y, w, h );


		for ( int i = y; i < y + h; i += 24 ) {

 
			if ( dir == 1 ) {

		 
				for ( int l = 0; l < 24; l++ ) {

		 
					 // Each row blends by its offset from y over h, so the colour changes down the
					 // whole rectangle, not per strip. With red 255 to 0 and h 48, row 24 gets 255
					 // - 6120/48 = 128.
					 tmp4 = c1a - ( ( ( c1a - c2a ) * ( l + i - y ) ) / h );

		 
					 tmp1 = c1r - ( ( ( c1r - c2r ) * ( l + i - y ) ) / h );
					 tmp2 = c1g - ( ( ( c1g - c2g ) * ( l + i - y ) ) / h );
					 tmp3 = c1b - ( ( ( c1b - c2b ) * ( l + i - y ) ) / h );

					 for ( int j = 0; j < 240; j++ ) {
						  frameBuffer[ j + ( l * 240) ] =
						 		( ( tmp4 & 0xff) << 24 ) | ( ( tmp1 & 0xff ) << 16 ) | ( ( tmp2 & 0xff ) << 8 ) | ( tmp3 & 0xff );
					 }

				}

		 
			} else {

		 
				for ( int l = 0; l < 24; l++ ) {

					if ( h > 24 &&  i + 24 > y + h && l > i - y - h ) break;


					// Horizontal blends are identical on every row, so only row 0 is computed and
					// the rest copied from it.
					if ( l == 0 ) {

		 
						for ( int j = 0; j < 240; j++ ) {

		 
							// Column j blends over w, and integer division truncates; j runs to
							// 240 regardless of w, and the clip hides the excess.
							tmp4 = c1a - ( ( ( c1a - c2a ) * j ) / w );

		 
							tmp1 = c1r - ( ( ( c1r - c2r ) * j ) / w );
							tmp2 = c1g - ( ( ( c1g - c2g ) * j ) / w );
							tmp3 = c1b - ( ( ( c1b - c2b ) * j ) / w );

						  frameBuffer[ j + ( l * 240) ] = ( ( tmp4 & 0xff) << 24 ) | ( ( tmp1 & 0xff ) << 16 ) | ( ( tmp2 & 0xff ) << 8 ) | ( tmp3 & 0xff );
						}

		 
					} else System.arraycopy( frameBuffer, 0, frameBuffer, l * 240, 240 );
				}
			}

			try {
				SpriteSheet.drawPixelsClipped( g, frameBuffer, 0, 240, x, i, 240, 24, true );
			} catch ( Exception e1 ) { }
		}

		g.setClip( 0,0, 240, 320 );
	}
 
  
	/**
	 * Draws at most 240 by 24 pixels because the strip is that size. A pixel is inside when
	 * (w/2)²·dy² + (h/2)²·dx² ≤ (w/2)²·(h/2)²; with w = h = 10, pixel (0,5) gives 625 ≤ 625 and is
	 * filled.
	 */
	static final void fillEllipse( Graphics g, int x, int y, int w, int h, int color ) {

		g.setClip( x, y, w, h );

		for ( int j = 0; j < h; j++ )
			for ( int i = 0; i < w; i++ ) {
				if ( i >= 240 || j >= 24 )
					continue;

				int xdelta = i - w / 2;
				int ydelta = j - h / 2;

				if ( ( ( w / 2) * ( w / 2) * ( ydelta * ydelta) + ( h / 2) * ( h / 2) * ( xdelta * xdelta) <= ( w / 2) * ( w / 2) * ( h / 2) * ( h / 2) ) )
					frameBuffer[ i + ( j * 240 ) ] = color;
				else
					frameBuffer[ i + ( j * 240) ] = 0xffffff;
			}

		try {
			SpriteSheet.drawPixelsClipped( g, frameBuffer, 0, 240, x, y, w, h, true );
		} catch ( Exception e1 ) { }

		g.setClip( 0, 0, 240, 320 );
	}
 
  
	static final void drawProgressBar( Graphics g, int x, int y, int maxWidth, int value, int dir ) {

		g.setClip( 0, 0, 240, 320 );

		// Clamping to maxWidth - 1 keeps the red fill inside the white outline.
		if ( value > maxWidth - 1 ) value = maxWidth - 1;

		// dir 1 gives a vertical bar centred on y that fills upward from its bottom; otherwise a
		// horizontal bar centred on x fills from the left.
		if ( dir == 1 ) {

			g.setColor( 0xffffff );
			g.drawRect( x, y - maxWidth/2, 5, maxWidth );

			g.setColor( 0xff0000 );
			g.fillRect( x + 1, y + maxWidth/2 - value, 4, value );

		} else {

			g.setColor( 0xffffff );
			g.drawRect( x - maxWidth/2, y, maxWidth, 5 );

			g.setColor( 0xff0000 );
			g.fillRect( x - maxWidth/2 + 1, y + 1, value, 4 );
		}
	}


 
 
	static final void drawSlider( Graphics g, int x, int y, int width, int value ) {

		g.setColor( 0x55000A );
		g.fillRect( x - width - 1, y - 1, width * 2 + 2, 9 );
 
		// Each pass draws a narrower rectangle, one pixel in on each side, with a colour moved
		// further along the blend, so the centre ends lightest.
		for ( int l = 0; l < width; l++ ) {
			g.setColor( ( ( ( 236 + ( ( ( 255 - 236 ) * l ) / width) ) << 16 ) + ( ( ( 21 + ( ( ( 246 - 21 ) * l ) / width) ) << 8 ) + ( 0 + ( ( ( 255 - 12 ) * l ) / width) ) ) ) );
			g.fillRect( x - width + l, y, width * 2 - l * 2, 7 );
		}

 
		g.setColor( 0x552E00 );
		// The knob sits value/10 pixels right of x, so value 100 puts it at x + 10; three stacked
		// rectangles form border, body and highlight.
		g.fillRect( x + value / 10 - 2, y - 3, 5, 13 );

		g.setColor( 0xFFFF8A );
		g.fillRect( x + value / 10 - 1, y - 2, 3, 11 );

		g.setColor( 0xffffff );
		g.fillRect( x + value / 10 - 0, y - 1, 1, 9 );
	}
 
 
	static final void initParticles() {

		// Allocates nothing for other stage kinds; drawParticles checks the same condition before
		// using these arrays.
		if ( levelKinds[ currentStage ] != 4 ) return;

		particleAngles = new int[ 10 ];
		particleSizes = new int[ 10 ];

		for ( int i = 0; i < 10; i++ ) {
			particleAngles[ i ] = i * 25;
			particleSizes[ i ] = randomRange( 20, 256 );
		}
	}
 
 
	// particles move outward from (x, y) along their angle, faster with the fall speed
	static final void drawParticles( int x, int y ) {

		if ( levelKinds[ currentStage ] != 4 ) return;

		graphics.setClip( 0,0,240,320 );
		graphics.setColor( 0xFFFFFF );

 
		for ( int i = 0; i < 10; i++ ) {

			// A positive cameraFallSpeed makes speed negative and shrinks particles; zero freezes
			// them.
			int speed = ( ( 32 * cameraFallSpeed ) / -2048 );
			int size = 0;

 
			// Grows by size·speed/256: with speed 32, 100 becomes 112. Reaching 256 restarts it
			// between 20 and 128.
			particleSizes[ i ] += ( ( particleSizes[ i ] * speed ) >> 8 );

			if ( particleSizes[ i ] >= 256 ) particleSizes[ i ] = randomRange( 20, 128 );

 
			// Distance from the origin is the size scaled by 140/256, so under 140 pixels.
			size = ( ( particleSizes[ i ] * 140 ) >> 8 );

 
			int angle = particleAngles[ i ];
			// palette is used as a 256-entry table indexed modulo 256, x reading entry angle and y
			// entry 64 - angle, each scaled by distance/256.
			int h1 = x + ( ( size * palette[angle & 255] ) >> 8 );
			int h2 = y -  ( ( size * palette[64-angle & 255]) >> 8 );

			// Square side is size/64, at least 1 pixel.
			if ( ( size = particleSizes[ i ] / 64 ) < 1 ) size = 1;
			graphics.fillRect( ( int ) h1, ( int ) h2, size, size );
		}
	}
 

 
	static final void clearParticles() {
		particleAngles = null;
		particleSizes = null;
	}
 
 
	private static void updateIntro() {

		// Reset to 70 every frame, so the press branch values only last if this method stops
		// running.
		charge = 70;

		int top = -120, bot = 360;

 
		// Ticks 1–8 flash white on even counts; ticks 9–14 move the first line's position from -80
		// to 120 in steps of 40; ticks 15–20 move the second from 320 to 120; after that both stay
		// at 120.
		if ( animTick3 < 8 ) {

			animTick3++;

 
			if ( animTick3 % 2 < 1 ) {
				graphics.setColor( 0xffffff );
				graphics.fillRect( 0, 70, 240, 180 );
			}

			 
		} else if ( animTick3 < 14 ) {

			animTick3++;

 
			top = -120; 
			top += ( animTick3 - 8 ) * 40;
			bot = 360;

			 
		} else if ( animTick3 < 20 ) {

			top = 120;

			animTick3++;

			bot = 360; 
			bot -= ( animTick3 - 14 ) * 40;

		 
		} else {

			bot = top = 120;
		}

		fontSmall.drawTextBlock( graphics, choiceTexts[ 0 ], top, 35, 3 );
		fontSmall.drawTextBlock( graphics, choiceTexts[ 1 ], bot, 285, 3 );

		graphics.setColor( 0 );
		graphics.fillRect( 0, 296, 240, 24 );

 
		drawMessageWithBackground( getString( 0, 2 ), "", false );

 
		// Kind-4 stages skip changeState and instead hand control to anchorObject with input
		// reset.
		if ( wasPressed( 131072 ) ) {

 
			if ( levelKinds[ currentStage ] != 4 ) {
				charge = 35;
				changeState( 8 );

			} else {

				charge = 0;
				counterA = 2;

				anchorObject.chooseNextAction();
				resetInputState();
			}
		}
	}

}
