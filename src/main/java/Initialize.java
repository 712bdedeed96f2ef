import ij.IJ;
import ij.WindowManager;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;
import ij.plugin.frame.RoiManager;

class Initialize {
    /**
     * Resets the ImageJ session: closes images and non-image windows, clears the
     * results table, ROI manager and log, and sets default options.
     */
    public Initialize() {
        // Images are closed before other windows, and the log is cleared last, so anything logged
        // by the earlier steps is wiped as well.
        closeAllImages();
        closeNonImageWindows();
        clearResultsTable();
        clearROIManager();
        setAllOptions();
        clearLog();
    }



    /**
     * clear log
     */
    public static void clearLog() {
	IJ.log("\\Clear");
    }


  /**
   * set default options
   */
  public static void setAllOptions() {
	IJ.run("Input/Output...", "jpeg=85 gif=-1 file=.txt copy_column save_column");
    IJ.run("Set Measurements...", "area limit redirect=None decimal=2");
	IJ.run("Colors...", "foreground=white background=black selection=cyan");
	IJ.run("Overlay Options...", "stroke=none width=0 fill=none set");
	IJ.wait(1);

  }

  /**
   * close non-image windows
   */
    public static void closeNonImageWindows() {
        IJ.wait(1000);
        // The titles are read once, so each window listed here gets one close attempt.
        String nonimageTitles[] = WindowManager.getNonImageTitles();
        int length = nonimageTitles.length;

        if(length > 0) {
            for(int i=0; i<length; i++) {
                // The Log window stays open; clearLog empties it instead of closing it.
                if(!"Log".equals(nonimageTitles[i])) {
                    // The count is taken before closing so the loop below returns only after this
                    // window is actually gone.
                    int previousWindows = WindowManager.getNonImageTitles().length;
                    IJ.selectWindow(nonimageTitles[i]);
                    IJ.run("Close");
                    IJ.wait(100);

                    // wait until the window count drops
                    while(previousWindows==WindowManager.getNonImageTitles().length) {}
                }

            }
        }
    }


  /**
   * clear prior results table
   */
  public static void clearResultsTable() {
	ResultsTable rt = Analyzer.getResultsTable();

	// With no table yet, a new one is installed so it can always be shown below.
	if (rt == null) {
		rt = new ResultsTable();
		Analyzer.setResultsTable(rt);
	} else {
		int rowCount = rt.getCounter();
		if (rowCount > 0) {
			rt.reset();
			while (rt.getCounter() > 0) {}		// wait until the table is empty
		}
	}
	rt.updateResults();
	rt.show("Results");		// brings the current table to foreground
  }

  /**
   * clear prior ROIManager
   */
  public static void clearROIManager() {
	RoiManager rm = RoiManager.getInstance();
	if (rm != null) {
		int rowCount = rm.getCount();
		if (rowCount > 0) {
			rm.reset();
			while (rm.getCount() > 0) {}		// wait until the manager is empty
		}
	}
  }

  /**
   * get number of open images
   */
  public static int nImages() {
	// Counts image windows only, which is what closeAllImages waits on.
	return WindowManager.getWindowCount();
  }

  /**
   * close all image windows
   */
  public static void closeAllImages() {
	IJ.run("Close All","");
	while (nImages()>0) {		// wait until all images are closed
	}
  }

/**
 *  close results table
 */
public static void closeResultsTable() {
	ResultsTable rt = Analyzer.getResultsTable();
	if (rt != null) {
		rt.reset();
		java.awt.Window resultsWindow = WindowManager.getWindow("Results");
		if (resultsWindow != null) {
			resultsWindow.dispose();
		}
	}
}
}
