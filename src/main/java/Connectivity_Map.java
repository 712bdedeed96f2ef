/*
 * ImageJ plugin entry point whose run launches the interactive ConnectivityMap analysis.
 */
import ij.plugin.PlugIn;

public class Connectivity_Map implements PlugIn
{
	public void run (String arg) { new ConnectivityMap() ; }
}
