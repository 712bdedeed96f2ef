/*
 * Builds a connectivity map in ImageJ by region growing: seed pixels grow into 8-connected
 * neighbours that reach a background threshold, giving 0/255 masks that particle analysis turns
 * into ROIs. The constructor drives the run: setModes picks the mode, the loaders open the image,
 * convert it to 8-bit and ask for thresholds, then scanFullImage or scanFullImage2 overwrite the
 * image planes with masks. In two-channel mode, particles found on channel 1 become the seeds that
 * scanFullImage2 grows on channel 2. If requested, scanIslands punches externally loaded ROIs out
 * of the map and tabulates remaining versus original area per island. The image fields and the
 * dimension fields are shared state set while loading and read by every scan.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.gui.Roi;
import ij.gui.WaitForUserDialog;
import ij.io.OpenDialog;
import ij.measure.ResultsTable;
import ij.plugin.ChannelSplitter;
import ij.plugin.filter.Analyzer;
import ij.plugin.frame.RoiManager;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.util.Date;

class ConnectivityMap
{
	/**
	 * Lowest intensity a pixel may have to join a growing region in scanSingleImage.
	 */
	private int minThreshold   ;
	/**
	 * Seed intensity for scanSingleImage: every pixel at or above it starts as part of a region.
	 */
	private int maxThreshold   ;
	/**
	 * Lowest intensity a pixel may have to join a ROI grown by scanSingleROI2.
	 */
	private int minThreshold2  ;
	private String imagePath   ;
	private boolean multiChannelFlag   ;
	private boolean loadROIsFlag   ;
	private boolean alternativeMethodFlag ;
	private boolean loadFinalROIsFlag  ;
	private Initialize ini ;	
	/**
	 * Image the current step works on; it is pointed at imp1 or imp2 as the run moves between
	 * channels.
	 */
	private ImagePlus imp = null  ;
	private ImagePlus imp1 = null ;
	/**
	 * Second channel, filled only when getChannel splits a two-channel image.
	 */
	private ImagePlus imp2 = null ;

	/**
	 * Dimensions are copied from imp1 by checkStack and used for every pixel loop and plane index.
	 */
	private int width ;
	private int height ;
	private int nChannels ;
	private int nSlices   ;
	private int nFrames   ;

	ConnectivityMap()
	{		
		ini = new Initialize() ;
		// setModes returns true when the mode dialog was cancelled.
		if (setModes()) { print("Program ended without even choosing the segmentation type.") ; return ; }
		if (loadROIsFlag)
		{
			loadROIs() ;
			// A non-positive argument makes setThresholds ask only for the background threshold,
			// which it stores in minThreshold2 for scanSingleROI2.
			loadImageSingle(-1) ;
			if (null == imp) { print("Program ended without even loading an image.") ; return ; }
			scanFullImage2 () ;
		}
		else if (multiChannelFlag)
		{ 	// 2 CHANNELS
			loadImage (1) ;
			if (null == imp) { print("Program ended without even loading an image.") ; return ; }
			// Turns each plane of channel 1 into a 0/255 mask; the particles found on it fill the
			// ROI Manager and serve as seeds for channel 2.
			scanFullImage () ;
				ini.clearROIManager() ;
				imp = imp1 ;
				analyzeParticles() ;
			// Reuses the channels split by the first call and makes imp2 current.
			loadImage (2) ;
			imp = imp2 ;
			// Grows the channel-1 ROIs on channel 2, replacing channel 2's planes with the grown
			// masks.
			scanFullImage2 () ;
		}
		else
		{ 	// SINGLE CHANNEL
			loadImageSingle(1) ;
			if (null == imp) { print("Program ended without even loading an image.") ; return ; }
			scanFullImage () ;
			analyzeParticles() ;
		}
		// Does nothing unless the imported-ROI checkbox was ticked in setModes.
		scanIslands () ;
		finalize_() ;
	}

	private void scanSingleImageAlternative(int slice , int frame)
	{
	}

// ================================================== Scan RUN ==================================================
	
	private void scanIslands () 
	{
		if (!loadFinalROIsFlag) return ;

		// Starts from an empty ROI Manager and results table so only the external ROIs are read
		// next.
		ini.clearROIManager() ;
		ini.closeResultsTable() ;
		IJ.resetThreshold(imp) ;

		print("") ;
		print("'External' ROIs") ;
		loadROIs() ;
		RoiManager rManager = RoiManager.getInstance() ;
		if (null == rManager) { print("Warning: No ROIs loaded. End of analyses.") ; return ; } 
		
		int nROIs = rManager.getCount() ;
		if (0 == nROIs) { print("Warning: No ROIs loaded. End of analyses.") ; return ; } 
		
		print("") ;
		Roi roi0 = rManager.getRoi(0) ;
		// Both positions being zero means the ROIs carry a plain stack position rather than Z/T
		// coordinates.
		int sliceNI  = roi0.getZPosition() ;
		int frameNI  = roi0.getTPosition() ;
		if (0 == sliceNI && 0 == frameNI) print("'External' ROIs have been obtained from a stack/series (not a hyperstack).") ;
		else print("'External' ROIs have been obtained from a hyperstack.") ;
		print("") ;
		
		IJ.setBackgroundColor(0 , 0 , 0) ;
			
// Make holes (having the colour of the background) in the positions defined by the ROIs
		imp.setOpenAsHyperStack(true) ;
		// The holes go into this local copy, so imp keeps the original map for the comparison
		// below.
		ImagePlus imp2 = imp.duplicate() ;	
		imp2.setOpenAsHyperStack(true) ;	
		for (int iROI = 0 ; iROI < nROIs ; iROI++)
		{	
			rManager.deselect (); 
			while(-1 != rManager.getSelectedIndex ()) {} ;
			IJ.run(imp2, "Select None", "") ;

			Roi roi = rManager.getRoi(iROI) ;
			sliceNI  = roi.getZPosition() ; 
			frameNI  = roi.getTPosition() ;
			int posNI  = roi.getPosition() ; // The position runs consecutively from 1 to nSlices*nFrames
			if (0 == posNI) posNI = ((Math.max(frameNI , 1) - 1) * nSlices) + Math.max(sliceNI , 1) ; // hyperstack ROI: from its Z and T
			// Slices vary fastest. With nSlices = 5 and position 12, frame = 11/5 + 1 = 3 and
			// slice = 12 - 10 = 2.
			frameNI = ((posNI-1)/nSlices) + 1 ;
			// Channel 1 and the slice left after removing whole frames: with nSlices = 5 and posNI
			// = 12, slice 2 of frame 3.
			imp2.setPosition(1 , (posNI - ((frameNI-1)*nSlices)) , frameNI) ;
			ImageProcessor ip2 = imp2.getProcessor() ;
			// Every pixel inside the ROI on that plane is set to 0, the background colour.
			for (int y = 0 ; y < height ; y ++)
			for (int x = 0 ; x < width ; x ++)
				if (roi.contains(x , y)) ip2.set(x , y , 0) ;	
		}
		rManager.deselect (); 
		while(-1 != rManager.getSelectedIndex ()) {} ;
		ini.clearROIManager() ;
		IJ.run(imp2, "Select None", "") ;
		imp2.updateAndDraw() ;
		print("'Connectivity Map' ROIs") ;
		print("Loading ROIs ...") ;
		// Particles are taken from imp, the original map, so each island ROI is measured below on
		// both the reduced and the original image.
		analyzeParticles() ;
		rManager = RoiManager.getInstance() ;
	    if (null == rManager) { print("Warning: No ROIs loaded. End of analyses.") ; return ; } 
		nROIs = rManager.getCount() ;
		if (0 == nROIs) { print("Warning: No islands in the Connectivity Map detected. End of analyses.") ; return ; }
		print(x2s(nROIs) + " ROIs were loaded.") ;
		print("") ;
		// Only integrated density is needed; RawIntDen is the plain pixel sum.
		IJ.run("Set Measurements...", "integrated redirect=None decimal=2") ;
		ResultsTable rt = Analyzer.getResultsTable();
		if (null != rt) rt.reset() ;
		double[] surface1 = new double[nROIs] ;
		double[] surface2 = new double[nROIs] ;
		for (int iROI = 0 ; iROI < nROIs ; iROI++)
		{
			rManager.deselect () ; 
			while(-1 != rManager.getSelectedIndex ()) {} ;
			IJ.run(imp2, "Select None", "") ;
			rManager.select(imp2 , iROI) ;
			IJ.run(imp2, "Measure", "") ;
			// Masks hold 0 or 255, so dividing the sum by 255 gives the pixel count: a sum of
			// 10200 means 40 foreground pixels left in the island.
			surface1[iROI] = (rt.getValue("RawIntDen", (rt.size() - 1)) / 255) ;

			rManager.deselect () ; 
			while(-1 != rManager.getSelectedIndex ()) {} ;
			IJ.run(imp, "Select None", "") ;
			rManager.select(imp , iROI) ;
			IJ.run(imp, "Measure", "") ;
			// Same count on the original map, giving the island's area before the holes.
			surface2[iROI] = (rt.getValue("RawIntDen", (rt.size() - 1)) / 255) ;
		}
		rManager.deselect () ; 
		while(-1 != rManager.getSelectedIndex ()) {} ;
		IJ.run(imp2, "Select None", "") ;
		IJ.run(imp, "Select None", "") ;
		
		ini.closeResultsTable() ;
		// One row per island, in ROI Manager order, pairing the remaining and the original pixel
		// count.
		ResultsTable rt2 = new ResultsTable();
		for (int iROI = 0 ; iROI < nROIs ; iROI++) 
		{
			rt2.setValue("Remaining_Area", iROI, surface1[iROI]);
			rt2.setValue("Original_Area", iROI, surface2[iROI]);
		}
		rt2.updateResults();
		Date date = new Date() ;
		rt2.show("Areas - " + date.toString());
		imp.setTitle("Original Connectivity Map") ;
		imp2.setTitle("Reduced Connectivity Map") ;
		imp2.updateAndDraw() ; 
		imp2.setPosition(1, 1, 1) ; 
		imp2.updateAndDraw() ;
		imp2.show() ;
	}

	private void loadROIs()
	{
		ini.clearROIManager() ;
		// Clears existing ROIs first so the file's ROIs are the only ones in the manager.
		String path = new OpenDialog("Please select the ROI (zip) file.").getPath() ;
			
		RoiManager rManager = RoiManager.getInstance() ;
		if (null == rManager) rManager = new RoiManager() ; // Launch a new ROI Manager.
		if (null == rManager) {print("Warning: Could not launch ROI Manager. End of Analyses.") ; return ;} 
		rManager.runCommand("Open",path);
		print("Loading ROIs ...") ;

		while (0 == rManager.getCount()) {} ;
		print(rManager.getCount() + " ROIs were loaded.") ;
	}

	/**
	 * Returns a 0/255 mask of the ROI grown on ip through pixels >= minThreshold2, or null when
	 * the ROI covers no pixel. ROI pixels count as seeds whatever their intensity.
	 */
	private byte[] scanSingleROI2(ImageProcessor ip, int slice , int frame , Roi roi , int iROI) // returns the new mask
	{
		IJ.showStatus ("Initializing pixel arrays ...") ;
		// List all the pixels of the ROI (seeds)
		int seeds1 = 0 ; // Initial pixels of the ROI.
		// A1 marks where growth may go; A2 marks region members, starting with the ROI pixels.
		boolean[] A1 = new boolean[width * height] ;	// Array of all pixels above Min threshold
		boolean[] A2 = new boolean[width * height] ;	// Array of seeds 
		int posIJ = 0 ;
		for (int j = 0 ; j < height ; j ++)
		for (int i = 0 ; i < width ; i ++)
		{
			// ROI pixels become seeds whatever their intensity, so a region can start below
			// minThreshold2.
			if (roi.contains(i , j)) { A2[posIJ] = true ; seeds1++ ; }
			else A2[posIJ] = false ;
			A1[posIJ++] = ip.get(i, j) >= minThreshold2 ;		
		}
		if (0 == seeds1) { print("Warning: All ROI pixels are initially zero") ; return null ; }
		IJ.showStatus ("Initializing pixel arrays ended.") ;	
		IJ.showStatus ("Investigating expansion of ROI " + (iROI + 1) + " ...") ;	
		boolean grown = true ;
		int ii = -1 , jj = -1 ;
		// Each pass scans in raster order and adds any allowed pixel touching a region pixel;
		// additions count at once within the same pass, and passes repeat until one adds nothing.
		while (grown)
		{
			grown = false ;
			posIJ = 0 ;
			for (int j = 0 ; j < height ; j ++)
			for (int i = 0 ; i < width ; i ++)
			{
				if (!A2[posIJ] && A1[posIJ])  
				{
					boolean seedNeighbour = false ;
					//1 Check the 8 pixels around
					for ( jj = -1 ; (jj <= 1) && ! seedNeighbour ; jj ++) { int j2 = j + jj ;
					if ((j2 >= 0) && (j2 < height)) // Check y in range (to avoid out of range errors).
					for ( ii = -1 ; (ii <= 1) && ! seedNeighbour ; ii ++) { int i2 = i + ii ;
					if  ((ii != 0) || (jj!=0)) // Check the 8 pixels around the currrent pixel (i,j)
					if ((i2 >= 0) && (i2 < width))  // Check x in range (to avoid out of range errors).
						 seedNeighbour = A2[i2+(j2*width)]  ; } }
					if (seedNeighbour) {A2[posIJ] = true ; grown = true ;}
				}
				posIJ++ ;
			}
		}
		IJ.showStatus ("") ;		
		
		int seedsF1 = 0 ; // Final pixels with nonzero values.
		posIJ = 0 ;
		for (int j = 0 ; j < height ; j ++)
		for (int i = 0 ; i < width ; i ++)
		{
			if (A2[posIJ++]) seedsF1++ ;
		}
		if (0 == seedsF1) { print("Warning: All ROI pixels are finally zero") ; return null ; }
		
		// Index posIJ = j * width + i, the same row-major order as the boolean arrays and the
		// processor's pixel array.
		byte[] newMask = new byte[width * height] ;
		posIJ = 0 ;
		for (int j = 0 ; j < height ; j ++)
		for (int i = 0 ; i < width ; i ++)
			newMask[posIJ] = (byte)((A2[posIJ++] ? 255 : 0)) ;

		return newMask ;
	}
	
	private void scanFullImage2 ()
	{		
		int slice1 = -1 ;
		int frame1 = -1 ; 
		ByteProcessor bp0 ;
		ImageProcessor bp2 = new ByteProcessor(width , height) ;
	    // In ROI-loading mode the single image is grown on; otherwise channel 1 is closed and
	    // channel 2 is used.
	    if (loadROIsFlag) { imp = imp1 ; } 
		else  { imp1.close() ; imp = imp2 ; } 

		// Growth reads intensities from this copy, because imp itself is cleared next to receive
		// the masks.
		ImagePlus impROIS1 = imp.duplicate() ; // Copy of the image before it is cleared

		IJ.setBackgroundColor(0 , 0 , 0) ;
			
// Convert Image stack to all zeros
		IJ.run(imp, "Select All", "");
		// With the background set to black, Clear zeroes every plane of the stack.
		IJ.run(imp, "Clear", "stack");
		imp.hide() ;

		// Scratch image holding the mask of the current plane; it is the source for each Copy into
		// imp.
		ImagePlus impROIS = new ImagePlus("Current Expanded ROI");
		ImageProcessor ip1 = imp.getProcessor() ;
		ImageProcessor ip0 = ip1.duplicate() ;
		impROIS.setProcessor(ip0) ;

	    RoiManager rManager = RoiManager.getInstance() ;
		if (null == rManager) { print("Warning: No ROIs had been detected. End of Analyses.") ; return ; } 
		int nROIs = rManager.getCount() ;
		
		print("") ;
		if (nROIs > 0)
		{
			print( "Expanding " + x2s(nROIs) + " initial ROIs with Threshold = " + x2s(minThreshold2) + " ...") ;
	    	IJ.showStatus("Expanding ROIs on the 2nd channel ...") ; 			
			for (int iROI = 0 ; iROI < nROIs ; iROI++)
	    	{
				Roi roi = rManager.getRoi(iROI) ;
				rManager.deselect (); 
				while(-1 != rManager.getSelectedIndex ()) {} ;
				// Selecting the ROI moves impROIS1 to that ROI's plane, so its current processor
				// is the plane to grow on.
				rManager.select(impROIS1 , iROI) ;
				while(iROI != rManager.getSelectedIndex ()) {} ; // Wait the selection to perform
				rManager.deselect (); 
				while(-1 != rManager.getSelectedIndex ()) {} ;
				IJ.run(impROIS1, "Select None", "") ;
				rManager.deselect (); 
				while(-1 != rManager.getSelectedIndex ()) {} ;
				IJ.run(imp, "Select None", "") ;
				// Moves imp to the same plane, so the plane indices read next and the Paste below
				// refer to the ROI's plane.
				rManager.select(imp , iROI) ;
				while(iROI != rManager.getSelectedIndex ()) {} ; // Wait the selection to perform
				rManager.deselect (); 
				while(-1 != rManager.getSelectedIndex ()) {} ;
				IJ.run(imp, "Select None", "") ;
				int frame = imp.getFrame() ;
				int slice = imp.getSlice() ;
				bp0 = new ByteProcessor(width,height) ;
				bp0.setPixels(scanSingleROI2(impROIS1.getProcessor() , slice , frame , roi , iROI)) ;
				// ROIs on the same plane as the previous one are merged into bp2; a new plane
				// restarts bp2 from this ROI's mask. This relies on one plane's ROIs being
				// consecutive, otherwise a later paste replaces the earlier union for that plane.
				if ((slice == slice1) && (frame == frame1)) bp2 = addMaskToProcessor(bp0 , (byte[])bp2.getPixels()) ;
				else { bp2 = bp0 ; slice1 = slice ; frame1 = frame ;}
				impROIS.setProcessor(bp2) ;
				IJ.run(impROIS, "Select None", "") ;
				IJ.run(impROIS, "Copy", "") ;
				// Overwrites imp's current plane with the accumulated mask, so the last paste on a
				// plane holds the union of its ROIs.
				IJ.run(imp, "Paste", "") ;
				IJ.showProgress(iROI, nROIs);
			}
			IJ.showStatus("") ;
			IJ.showProgress(nROIs, nROIs);
			rManager.deselect (); 
			while(-1 != rManager.getSelectedIndex ()) {} ;
			IJ.run(imp, "Select None", "") ;
			if (!loadROIsFlag && null != imp1)  imp1.close() ; 
			impROIS1.close() ;
			impROIS.close() ;
			imp.updateAndDraw() ; 
			IJ.run(imp, "Select None", "") ; 
			imp.setPosition(1, 1, 1) ; 
			imp.updateAndDraw() ;
			imp.show() ;
			print( "Expanding " + nROIs + " ROIs ended.") ;
		}
		else print( "Warning: No ROIs had been detected. End of Analyses.") ;
	} 

	/**
	 * Sets to 255 each pixel of ip that is 0 where the mask is nonzero, changing ip in place;
	 * other pixels keep their value. With 0/255 inputs the result is the union of both masks.
	 */
	private ImageProcessor addMaskToProcessor(ImageProcessor ip, byte[] mask)
	{
		int pos = 0 ;
		for (int j = 0 ; j < height ; j ++)
		for (int i = 0 ; i < width ; i ++)
		{
			if ((ip.get(i , j) == 0) && (mask[pos] != 0)) { ip.set(i , j , 255) ; }
			pos++ ;
		}
		return ip ;
	}
	
	/**
	 * Builds a new array holding 255 where either input byte is positive and 0 elsewhere; mask2
	 * must be at least as long as mask1.
	 */
	private byte[] addMasks(byte[] mask1, byte[] mask2)
	{
		int L = mask1.length ;
		byte[] newMask1 = new byte[L] ;
		for (int i = 0 ; i < L ; i++)
		{ 
			if (mask1[i] > 0) newMask1[i] = (byte)255 ;
			else if (mask2[i] > 0) newMask1[i] = (byte)255 ;
			else newMask1[i] = 0 ;
		}
		return newMask1 ;
	}
	
	private void scanSingleImage(int slice , int frame)
	{
		// Works on channel 1 of the given plane; the processor is changed in place.
		imp.setPosition (1, slice, frame);
		imp.updateAndDraw();
		ImageProcessor ip2 = imp.getProcessor() ;

		IJ.showStatus ("Initializing pixel arrays ...") ;
		boolean[] A1 = new boolean[width * height] ;	// Array of all pixels above Min threshold
		boolean[] A2 = new boolean[width * height] ;	// Array of seeds 
		int posIJ = 0 ;
		for (int j = 0 ; j < height ; j ++)
		for (int i = 0 ; i < width ; i ++)
		{
			int value = ip2.get(i, j) ;
			// Example: with maxThreshold 200 and minThreshold 50, a pixel of 120 ends up in a
			// region only if a chain of pixels of at least 50 links it to a pixel of at least 200.
			A2[posIJ] = (value >= maxThreshold) ;
			A1[posIJ++] = (value >= minThreshold) ;		
		}
		IJ.showStatus ("Initializing pixel arrays ended.") ;	
		String frameStatus = "" ;
	 	// Names only the dimensions that have more than one plane.
	 	if (nSlices > 1) 
			if (nFrames > 1) frameStatus = "Slice " + slice + "/" + nSlices + " Frame " + frame + "/" + nFrames + " ";
			else frameStatus = "Slice " + slice + "/" + nSlices + " " ;
		else if (nFrames > 1) frameStatus = "Frame " + frame + "/" + nFrames + " " ;
	    IJ.showStatus ("Scanning " + frameStatus +  " ...") ;	
		
		boolean grown = true ;
		int ii = -1 , jj = -1 ;
		while (grown)
		{
			grown = false ;
			posIJ = 0 ;
			for (int j = 0 ; j < height ; j ++)
			for (int i = 0 ; i < width ; i ++)
			{
				if (!A2[posIJ] && A1[posIJ])  
				{
					boolean seedNeighbour = false ;
					//1 Check the 8 pixels around
					for ( jj = -1 ; (jj <= 1) && ! seedNeighbour ; jj ++) { int j2 = j + jj ;
					if ((j2 >= 0) && (j2 < height)) // Check y in range (to avoid out of range errors).
					for ( ii = -1 ; (ii <= 1) && ! seedNeighbour ; ii ++) { int i2 = i + ii ;
					if  ((ii != 0) || (jj!=0)) // Check the 8 pixels around the currrent pixel (i,j)
					if ((i2 >= 0) && (i2 < width))  // Check x in range (to avoid out of range errors).
						 seedNeighbour = A2[i2+(j2*width)]  ; } }
					if (seedNeighbour) {A2[posIJ] = true ; grown = true ;}
				}
				posIJ++ ;
			}
		}
		IJ.showStatus ("") ;		
		
		// Replaces the plane's intensities with the 0/255 result, so later steps see the mask, not
		// the original data.
		posIJ = 0 ;
		for (int j = 0 ; j < height ; j ++)
		for (int i = 0 ; i < width ; i ++)
		{
			int value = (A2[posIJ++] ? 255 : 0) ;
			ip2.set(i, j, value) ; 
		}
		imp.setProcessor(ip2) ;
		imp.updateAndDraw() ;
	}
	

	/**
	 * Visits every slice and frame of imp1, turning each plane into its mask.
	 */
	private void scanFullImage ()
	{
		imp = imp1 ;
		for (int slice = 1 ; slice <= nSlices; slice ++)
		for (int frame = 1 ; frame <= nFrames ; frame ++)
			if (alternativeMethodFlag) scanSingleImageAlternative(slice , frame ) ;
			else scanSingleImage (slice , frame );
	}
	
// ================================================== Scan END ==================================================

// ================================================== Threshold RUN ==================================================

	private void setThresholds (int highTh)
	{
		int repeat  = -1 ;
		// In single-channel mode nChannels is 1, so this runs once and imp2 is not touched.
		for (int iChannel = 1 ; iChannel <= nChannels ; iChannel++)
		{
			if (nChannels == 2) if (iChannel == 1) imp2.hide() ; else imp1.hide() ; // Do only when there are two channels
			imp = (iChannel == 1 ? imp1 : imp2 ) ;
			imp.show() ;
			IJ.run(imp, "Grays", "") ;
			IJ.run("Threshold...", "") ; // Open the Threshold window
		
		    // The high threshold is read from the lower bound the user sets in the Threshold
		    // window; the dialog repeats until some threshold is set.
		    if (((iChannel == 1) && (highTh > 0)))
			{  // Ask only for the 1st channel
				repeat = 1 ;
				while (repeat != 0)
				{
					WaitForUserDialog dialog = new WaitForUserDialog("Please set the 'excessive' threshold to exclude unwanted objects. THEN press OK.");
					dialog.show() ;
					IJ.wait(1) ;
					double temp = imp.getProcessor().getMinThreshold() ;
					if (temp != ImageProcessor.NO_THRESHOLD)
					{
						repeat = 0 ;
						maxThreshold = (int)temp ;
						if (multiChannelFlag) print("Channel 1 'High Threshold' = " + maxThreshold) ;
						else print("'High Threshold' = " + maxThreshold) ;
					}
				}
				IJ.wait(1) ;
				// Clears the high threshold so the background threshold is read from a fresh
				// setting.
				imp.getProcessor().resetThreshold() ;
			}
			repeat = 1 ;
		    while (repeat != 0)
		    {		
				WaitForUserDialog dialog = new WaitForUserDialog("Please set the 'background' threshold. THEN press OK.");
				dialog.show() ;
				IJ.wait(1) ;
				double temp = imp.getProcessor().getMinThreshold() ;
				if (temp != ImageProcessor.NO_THRESHOLD)
				{
					repeat = 0 ;
					// Channel 1 with a positive highTh stores minThreshold; any other case,
					// including the single-channel call with -1, stores minThreshold2.
					if ((iChannel == 1) && (highTh > 0)) // Ask only for 1st channel
					{
						minThreshold  = (int)temp ;
						if (multiChannelFlag) print("Channel 1 'Background Threshold' = " + minThreshold) ;
						else print("'Background Threshold' = " + minThreshold) ;
					}
					else
					{
						minThreshold2 = (int)temp ;
						if (multiChannelFlag) print("Channel 2 'Background Threshold' = " + minThreshold2) ; // Ask only for 2nd channel
						else print("'Background Threshold' = " + minThreshold2) ;
					}
				}
			}
			
			IJ.wait(1) ;
			imp.getProcessor().resetThreshold() ;
		}
		// closing the threshold window	
		IJ.selectWindow("Threshold");
		IJ.wait(1) ;
		IJ.run("Close");
		IJ.wait(1) ;
	}
	
	private void analyzeParticles() // Generate ROIs by thresholding 
	{
		// Finds particles on imp across the whole stack, excludes those touching the edge,
		// includes holes and adds each one to the ROI Manager, clearing earlier results.
		IJ.run(imp, "Analyze Particles...", "display exclude clear include add stack") ;
	}
	
// ================================================== Threshold END ==================================================

	private void getChannel(int iChannel)
	{
		if (iChannel == 1)
		{
			// Splitting once lets the later call for channel 2 reuse imp2; imp1 is replaced by its
			// first channel.
			if (null == imp2) // Split the channels only once
			{
				ImagePlus [] channels = ChannelSplitter.split(imp1);
	
				channels[0].hide(); 
				channels[1].hide(); 
				
				imp1 = channels[0];
				imp2 = channels[1];
	
				imp1.setOpenAsHyperStack(true) ;
				imp2.setOpenAsHyperStack(true) ;
			}
	
			imp = imp1 ;
			imp2.hide() ;
		}
		else
		{
			imp = imp2 ;
			imp1.hide() ;
		}
		imp.setOpenAsHyperStack(true) ;
		imp.show() ;
	}
	
	private <E>String x2s(E expr) {return String.valueOf(expr) ;}
	
	private boolean checkStack(boolean twoChannels)
	{
		boolean retValue = true ;

		// Fills the shared dimension fields before any check, so they are set even when the image
		// is rejected.
		int[] dim = imp1.getDimensions() ; // dim[0:w 1:h 2:c 3:z 4:t]
		width = dim[0] ;
		height = dim[1] ;
		nChannels = dim[2] ;
		nSlices = dim[3] ;
		nFrames = dim[4] ;
		// RGB (24-bit) images are refused and all images closed; a false return makes the caller
		// ask for another file.
		if (imp1.getBitDepth() == 24)
		{
			WaitForUserDialog dialog = new WaitForUserDialog("Error: RGB images are not allowed.");
			dialog.show() ;
			IJ.wait(1) ;
			ini.closeAllImages() ;
			retValue = false ;
			return retValue ;
		}
		// Two-channel mode needs exactly 2 channels; single-channel mode needs no more than 1.
		if (twoChannels)
		{
			if (nChannels != 2)  
			{
			WaitForUserDialog dialog = new WaitForUserDialog("Error: Only a 2-channel image is allowed.");
			dialog.show() ;
			IJ.wait(1) ;
			retValue = false ;
			}
		}
		else
		{
			if (nChannels > 1)
			{
				WaitForUserDialog dialog = new WaitForUserDialog("Error: Multi-channel images are not allowed.");
				dialog.show() ;
				IJ.wait(1) ;
				retValue = false ;
			}	
		}
		return retValue ;
	}
	
// ================================================== Load RUN ==================================================

	private void loadImageSingle(int highTh)
	{
		boolean repeat = true ;	
		ini.closeAllImages() ;
	
		while (repeat) 
		{
			ini.closeAllImages() ;
			imagePath = new OpenDialog("Please select the single-channel image to threshold.").getPath() ;

			// Cancelling returns without setting imp, which the constructor detects.
			if (null == imagePath) return ; // escape when the image is canceled
			IJ.showStatus("Loading the image ...") ;
			imp1 = new ImagePlus(imagePath) ;
			if (null == imp1) return ; // escape when the image is canceled
			IJ.showStatus("") ;
			repeat = !checkStack(false) ;
		}		
		// Converting to 8-bit keeps intensities and thresholds within 0..255, matching the 0/255
		// masks.
		IJ.run(imp1, "8-bit", "");
		imp1.setOpenAsHyperStack(true);

		imp = imp1 ;
		setThresholds (highTh);
// To avoid selecting threshold at later stages.
		IJ.resetThreshold(imp1) ; // original image
		IJ.showStatus("") ;
	}
	
	
	private void loadImage(int iChannel)
	{
		if (1 == iChannel)
		{
			boolean repeat = true ;	
			ini.closeAllImages() ;
		
			while (repeat) 
			{
				ini.closeAllImages() ;
				imagePath = new OpenDialog("Please select the 2-channel image.").getPath() ;
	
				if (null == imagePath) return ; // escape when the image is canceled
			
				IJ.showStatus("Loading the image ...") ;
				imp1 = new ImagePlus(imagePath) ;
				if (null == imp1) return ; // escape when the image is canceled
				IJ.run(imp1, "8-bit", "");
				imp1.setOpenAsHyperStack(true);
				IJ.showStatus("") ;
				repeat = !checkStack(true) ;
			}
		}
		else while (null == imp1) {} ; // Wait for imp1 to be set
			
		IJ.wait(1) ;
		getChannel(iChannel) ;
		IJ.wait(1) ;
		// setThresholds loops over both channels here, so the high and background thresholds of
		// channel 1 and the background threshold of channel 2 are all asked for at this point.
		if (1 == iChannel) setThresholds(1) ; // Ask for 2 thresholds (high & background) at the first channel.
// To avoid selecting threshold at later stages.
		if (null != imp2) IJ.resetThreshold(imp2) ; // 2nd channel
		IJ.resetThreshold(imp1) ; // 1st channel
		imp = (iChannel == 1 ? imp1 : imp2) ;
		IJ.showStatus("") ;
	}
	
// ======================================== LOAD END ============================================
	
	private void finalize_()
	{
		// Clears the selection and overlay only when an image is still open.
		if (ini.nImages() > 0) { IJ.run("Select None") ; IJ.run("Remove Overlay");}
		print("End of the program.") ;
	}
	
	private boolean setModes()
	{
		// Flags are reset so each run starts from the single-channel default.
		multiChannelFlag  = false ;
		loadROIsFlag  = false ;
		loadFinalROIsFlag = false ;
		alternativeMethodFlag = false ;
		boolean esc   = false ;
		
		String[] radioTypes = {"Single-Channel       ", "Multi-Channel       "} ;
		boolean repeatDialog = true ; // Repeat the dialog while set
		while (repeatDialog)
		{
			repeatDialog = false ;
			GenericDialog gdType = new GenericDialog("Analysis Options");
			gdType.addRadioButtonGroup ("", radioTypes, radioTypes.length , 1, radioTypes[0]);
			gdType.addCheckbox("Analysis of imported ROIs", loadFinalROIsFlag);
			gdType.showDialog();
			
			if (gdType.wasOKed()) 
			{
				String sType = gdType.getNextRadioButton() ;
				for (int j = 0 ; j < radioTypes.length ; j++) 
				{
					// Index 1 of radioTypes selects the two-channel mode.
					if (sType == radioTypes[j]) 
					{
						loadROIsFlag = (j == 2) ;
						multiChannelFlag = (j == 1) ;
					}
				}
				
				// This checkbox enables scanIslands at the end of the constructor.
				loadFinalROIsFlag = gdType.getNextBoolean();
				if (loadROIsFlag) 
				{
					// A conflicting choice shows an error and reopens the dialog.
					if (multiChannelFlag)  { WaitForUserDialog dialog = new WaitForUserDialog("Error: Loading ROIs is only meaningful with single-channel images.") ; dialog.show() ;IJ.wait(1) ; repeatDialog = true ; }
					if (alternativeMethodFlag) {WaitForUserDialog dialog = new WaitForUserDialog("Warning: Accelerated Method is not relevant with loaded ROIs.") ; dialog.show() ;IJ.wait(1) ;}
				}
			} 
			else {esc  = true ; repeatDialog = false ;}
		}
		
		// True only when the dialog was cancelled.
		return esc ;
	}

	/**
	 * Writes the message to the ImageJ Log window.
	 */
	private void print(String str)
	{IJ.log(str) ;}
}
