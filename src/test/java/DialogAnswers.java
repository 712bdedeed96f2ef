import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.WaitForUserDialog;
import ij.process.ImageProcessor;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers the plug-in's dialogs in the given order, as a person would, from a thread of its own.
 * Answers: "mode <radio index> <imported ROIs box>", "mode cancel", "file <path>", "file cancel",
 * "threshold <t>" (sets it on the shown image), "reset" (clears it) and "ok" (closes an error message).
 */
class DialogAnswers extends Thread
{
	private final String[] answers ;
	private final List<Window> answered = new ArrayList<Window>() ;
	volatile int done = 0 ;

	DialogAnswers(String... answers) { this.answers = answers ; setDaemon(true) ; }

	public void run()
	{
		try { for (String answer : answers) { answer(answer.split(" ", 2)) ; done++ ; } }
		catch (InterruptedException e) {}
	}

	private void answer(String[] word) throws InterruptedException
	{
		if (word[0].equals("mode"))
		{
			GenericDialog gd = (GenericDialog)next(GenericDialog.class) ;
			boolean cancel = word[1].equals("cancel") ;
			if (!cancel)
			{
				String[] mode = word[1].split(" ") ;
				CheckboxGroup group = (CheckboxGroup)gd.getRadioButtonGroups().get(0) ;
				group.setSelectedCheckbox(radios(gd , group , new ArrayList<Checkbox>()).get(Integer.parseInt(mode[0]))) ;
				((Checkbox)gd.getCheckboxes().get(0)).setState(Boolean.parseBoolean(mode[1])) ;
			}
			gd.actionPerformed(new ActionEvent(gd.getButtons()[cancel ? 1 : 0] , 0 , "")) ;
		}
		else if (word[0].equals("file"))
		{
			FileDialog fd = (FileDialog)next(FileDialog.class) ;
			if (word[1].equals("cancel")) fd.setFile(null) ;
			else { File file = new File(word[1]) ; fd.setDirectory(file.getParent() + "/") ; fd.setFile(file.getName()) ; }
			fd.setVisible(false) ;
		}
		else
		{
			WaitForUserDialog dialog = (WaitForUserDialog)next(WaitForUserDialog.class) ;
			if (!word[0].equals("ok"))
			{
				ImagePlus imp = WindowManager.getCurrentImage() ;
				while (null == imp || null == imp.getWindow() || !imp.getWindow().isVisible()) { Thread.sleep(50) ; imp = WindowManager.getCurrentImage() ; }
				if (word[0].equals("reset")) imp.getProcessor().resetThreshold() ;
				else imp.getProcessor().setThreshold(Integer.parseInt(word[1]) , 255 , ImageProcessor.NO_LUT_UPDATE) ;
			}
			dialog.close() ;
		}
	}

	// Waits for a shown dialog of this type that has not been answered yet.
	private Window next(Class<?> type) throws InterruptedException
	{
		while (true)
		{
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isVisible() && !answered.contains(w)) { answered.add(w) ; Thread.sleep(300) ; return w ; }
			Thread.sleep(50) ;
		}
	}

	private static List<Checkbox> radios(Container container , CheckboxGroup group , List<Checkbox> found)
	{
		for (Component c : container.getComponents())
		{
			if (c instanceof Checkbox && ((Checkbox)c).getCheckboxGroup() == group) found.add((Checkbox)c) ;
			else if (c instanceof Container) radios((Container)c , group , found) ;
		}
		return found ;
	}
}
