/*
 * Runs the Connectivity_Map plug-in end to end inside a live ImageJ and checks what it leaves
 * behind. Each test builds small 8-bit images with islands and fill, saves them as TIFFs with
 * save, and then calls run with the dialog answers in the order the plug-in asks. run starts the
 * plug-in and a DialogAnswers thread together, and it fails if either one is still waiting.
 * Results are read back from ImageJ's shared state: WindowManager images, the RoiManager,
 * ResultsTable and the log. Pixel checks go through count, which tallies pixels at 255.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Roi;
import ij.io.FileSaver;
import ij.measure.ResultsTable;
import ij.plugin.frame.RoiManager;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the plug-in as ImageJ does, one test a job, while DialogAnswers answers its dialogs.
 * The 40x40 test image: a dim island (299 pixels) joined to a bright seed, a dim island with no
 * seed and a lone 36-pixel seed, on a dark background.
 */
public class ConnectivityMapTest
{
	/**
	 * Holds every saved image and ROI zip for the whole class, so saving a name such as
	 * islands.tif a second time overwrites the first file.
	 */
	@ClassRule public static TemporaryFolder folder = new TemporaryFolder() ;

	/**
	 * Starts ImageJ once, so that images the plug-in opens get windows; DialogAnswers waits for
	 * such a window before it sets a threshold.
	 */
	@BeforeClass public static void startImageJ() { new ImageJ() ; }

	/**
	 * Rectangles as x, y, width, height: ISLAND covers 13 * 23 = 299 pixels, and SEEDLESS and SEED
	 * cover 6 * 6 = 36 each.
	 */
	private static final int[] ISLAND = {5 , 5 , 13 , 23} , SEEDLESS = {25 , 5 , 6 , 6} , SEED = {25 , 20 , 6 , 6} ;

	@Test public void singleChannelKeepsWhatSeedsReach() throws Exception
	{
		// OK with no threshold set, as after Reset in the Threshold window, asks again.
		run("mode 0 false" , "file " + save("islands.tif" , islands(true)) , "reset" , "threshold 200" , "ok" , "threshold 50") ;
		ImageProcessor map = WindowManager.getImage("islands.tif").getProcessor() ;
		// ISLAND comes out whole because the seed pixel at (10, 10) lies inside it, while SEEDLESS
		// stays empty even though its 100 is above the background threshold of 50.
		assertEquals(299 , count(map , ISLAND)) ;
		assertEquals(0 , count(map , SEEDLESS)) ;
		assertEquals(36 , count(map , SEED)) ;
		// The whole-image total of 335 shows that the background at 10 is never marked.
		assertEquals(299 + 36 , count(map , 0 , 0 , 40 , 40)) ;
		assertEquals(2 , RoiManager.getInstance().getCount()) ;
		// Areas are listed in ROI order and equal the pixel counts above.
		assertArrayEquals(new double[] {299 , 36} , ResultsTable.getResultsTable().getColumnAsDoubles(ResultsTable.AREA) , 0) ;
		assertTrue(IJ.getLog().contains("'High Threshold' = 200\n'Background Threshold' = 50")) ;

		// Each slice of a stack is mapped on its own: the middle one has no seed.
		ImageStack stack = new ImageStack(40 , 40) ;
		for (boolean seeds : new boolean[] {true , false , true}) stack.addSlice(islands(seeds)) ;
		// Only two threshold answers are given for all three slices, so the thresholds are asked
		// once for the whole stack.
		run("mode 0 false" , "file " + save("stack.tif" , new ImagePlus("" , stack)) , "threshold 200" , "threshold 50") ;
		stack = WindowManager.getImage("stack.tif").getStack() ;
		assertEquals(335 , count(stack.getProcessor(1) , 0 , 0 , 40 , 40)) ;
		assertEquals(0 , count(stack.getProcessor(2) , 0 , 0 , 40 , 40)) ;
		assertEquals(335 , count(stack.getProcessor(3) , 0 , 0 , 40 , 40)) ;
		// Slices 1 and 3 each give two particles, which makes four.
		assertEquals(4 , RoiManager.getInstance().getCount()) ;
	}

	@Test public void multiChannelGrowsParticlesOnChannelTwo() throws Exception
	{
		ByteProcessor second = new ByteProcessor(40 , 40) ;
		fill(second , 0 , 0 , 40 , 40 , 10) ;
		fill(second , 3 , 3 , 17 , 27 , 80) ;		// around the joined island
		fill(second , 23 , 18 , 10 , 10 , 80) ;	// around the lone seed
		fill(second , 34 , 2 , 4 , 6 , 80) ;		// touches no ROI
		// The third threshold is the channel 2 background threshold, asked after the high and
		// background thresholds of channel 1.
		run("mode 1 false" , "file " + save("two.tif" , twoChannels(islands(true) , second)) , "threshold 200" , "threshold 50" , "threshold 50") ;
		ImageProcessor map = WindowManager.getImage("C2-two.tif").getProcessor() ;
		// The 80 region around the joined island is kept whole, while the one at (34, 2) is above
		// 50 but touches no particle, so the total leaves it out.
		assertEquals(17 * 27 , count(map , 3 , 3 , 17 , 27)) ;
		assertEquals(100 , count(map , 23 , 18 , 10 , 10)) ;
		assertEquals(17 * 27 + 100 , count(map , 0 , 0 , 40 , 40)) ;
		assertTrue(IJ.getLog().contains("Channel 2 'Background Threshold' = 50")) ;
	}

	@Test public void importedRoisAreBlankedOutOfTheMap() throws Exception
	{
		RoiManager rois = new RoiManager(true) ;
		// Removing these 104 pixels leaves 299 - 104 = 195, the Remaining_Area expected below.
		rois.addRoi(new Roi(5 , 5 , 8 , 13)) ;	// 104 pixels of the island
		rois.addRoi(new Roi(33 , 33 , 4 , 4)) ;	// background
		String zip = folder.getRoot() + "/rois.zip" ;
		assertTrue(rois.save(zip)) ;
		run("mode 0 true" , "file " + save("islands.tif" , islands(true)) , "threshold 200" , "threshold 50" , "file " + zip) ;
		ResultsTable areas = null ;
		// The table is found by its title prefix alone.
		for (String title : WindowManager.getNonImageTitles()) if (title.startsWith("Areas - ")) areas = ResultsTable.getResultsTable(title) ;
		assertNotNull(areas) ;
		assertArrayEquals(new double[] {195 , 36} , areas.getColumnAsDoubles(areas.getColumnIndex("Remaining_Area")) , 0) ;
		assertArrayEquals(new double[] {299 , 36} , areas.getColumnAsDoubles(areas.getColumnIndex("Original_Area")) , 0) ;
		ImageProcessor reduced = WindowManager.getImage("Reduced Connectivity Map").getProcessor() ;
		assertEquals(0 , count(reduced , 5 , 5 , 8 , 13)) ;
		assertEquals(195 + 36 , count(reduced , 0 , 0 , 40 , 40)) ;
		assertEquals(299 + 36 , count(WindowManager.getImage("Original Connectivity Map").getProcessor() , 0 , 0 , 40 , 40)) ;

		// ROIs saved from a hyperstack carry Z/T instead of a single position: holes go on their slice.
		for (int i = 0 ; i < 2 ; i++) rois.getRoi(i).setPosition(0 , 2 , 0) ;
		assertTrue(rois.save(zip)) ;
		ImageStack stack = new ImageStack(40 , 40) ;
		for (int i = 0 ; i < 3 ; i++) stack.addSlice(islands(true)) ;
		run("mode 0 true" , "file " + save("stack.tif" , new ImagePlus("" , stack)) , "threshold 200" , "threshold 50" , "file " + zip) ;
		stack = WindowManager.getImage("Reduced Connectivity Map").getStack() ;
		assertEquals(335 , count(stack.getProcessor(1) , 0 , 0 , 40 , 40)) ;
		assertEquals(0 , count(stack.getProcessor(2) , 5 , 5 , 8 , 13)) ;
	}

	@Test public void refusesWhatTheJobsRuleOut() throws Exception
	{
		run("mode cancel") ;
		assertTrue(IJ.getLog().contains("Program ended without even choosing the segmentation type.")) ;

		String islands = save("islands.tif" , islands(true)) ;
		String rgb = save("rgb.tif" , new ColorProcessor(40 , 40)) ;
		String two = save("two.tif" , twoChannels(islands(true) , islands(true))) ;
		// The RGB file and the two-channel file are each refused in mode 0 with a message that
		// "ok" closes, and then the single-channel file is accepted.
		run("mode 0 false" , "file " + rgb , "ok" , "file " + two , "ok" , "file " + islands , "threshold 200" , "threshold 50") ;
		assertTrue(IJ.getLog().contains("End of the program.")) ;

		// Mode 1 refuses a single-channel image, and cancelling the next file choice ends the
		// program.
		run("mode 1 false" , "file " + islands , "ok" , "file cancel") ;
		assertTrue(IJ.getLog().contains("Program ended without even loading an image.")) ;
	}

	// Starts the plug-in in a thread of its own, as the menu does, and checks that it ended with
	// every answer given, so a dialog the job should not show fails the test instead of hanging it.
	private static void run(String... answers) throws InterruptedException
	{
		DialogAnswers helper = new DialogAnswers(answers) ;
		Thread plugin = new Thread(() -> IJ.runPlugIn("Connectivity_Map" , "")) ;
		helper.start() ;
		plugin.start() ;
		// Both joins simply return after their timeouts, and the assertions below turn a hang into
		// a failure.
		plugin.join(45000) ;
		helper.join(5000) ;
		assertEquals("dialogs answered" , answers.length , helper.done) ;
		assertFalse("plug-in still waiting" , plugin.isAlive()) ;
	}

	private static ByteProcessor islands(boolean seeds)
	{
		ByteProcessor ip = new ByteProcessor(40 , 40) ;
		// Background 10, islands 100 and seeds 250, which lie between the thresholds of 50 and 200
		// that the tests use.
		fill(ip , 0 , 0 , 40 , 40 , 10) ;
		fill(ip , ISLAND[0] , ISLAND[1] , ISLAND[2] , ISLAND[3] , 100) ;
		fill(ip , SEEDLESS[0] , SEEDLESS[1] , SEEDLESS[2] , SEEDLESS[3] , 100) ;
		if (seeds) { fill(ip , 10 , 10 , 1 , 1 , 250) ; fill(ip , SEED[0] , SEED[1] , SEED[2] , SEED[3] , 250) ; }
		return ip ;
	}

	private static ImagePlus twoChannels(ImageProcessor first , ImageProcessor second)
	{
		ImageStack stack = new ImageStack(40 , 40) ;
		stack.addSlice(first) ;
		stack.addSlice(second) ;
		ImagePlus imp = new ImagePlus("" , stack) ;
		// Makes the two slices read as channels rather than z-slices.
		imp.setDimensions(2 , 1 , 1) ;
		return imp ;
	}

	private static String save(String name , ImageProcessor ip) { return save(name , new ImagePlus(name , ip)) ; }

	private static String save(String name , ImagePlus imp)
	{
		String path = folder.getRoot() + "/" + name ;
		// A failed write shows up here, not later as a missing file in the plug-in.
		assertTrue(new FileSaver(imp).saveAsTiff(path)) ;
		return path ;
	}

	private static void fill(ImageProcessor ip , int x , int y , int w , int h , int value)
	{
		ip.setColor(value) ;
		ip.fillRect(x , y , w , h) ;
	}

	private static int count(ImageProcessor ip , int[] r) { return count(ip , r[0] , r[1] , r[2] , r[3]) ; }

	// Pixels at 255 in the rectangle.
	private static int count(ImageProcessor ip , int x , int y , int w , int h)
	{
		int n = 0 ;
		for (int j = y ; j < y + h ; j++) for (int i = x ; i < x + w ; i++) if (ip.get(i , j) == 255) n++ ;
		return n ;
	}
}
