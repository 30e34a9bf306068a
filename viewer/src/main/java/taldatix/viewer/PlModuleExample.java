package taldatix.viewer;

/** 
 *  Module Example - a template for creating your own TaldaTix modules
 *	Start your examination with the registration point: "Register"
 *  TaldaTix calls this method to let a module inject its
 *  various types of functionality into the viewer. (filters, commands, dialogs)
 **/
public class PlModuleExample {
	/**
	 * TaldaTix finds this by reflection, so it must stay public static with exactly these
	 * parameter types.
	 */
	public static void Register(PlRegistryInterface registry,  String[] args) {
	}
}
