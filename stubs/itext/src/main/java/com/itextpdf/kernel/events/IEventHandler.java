// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.kernel.events;

public interface IEventHandler {

    void handleEvent(Event event);
}
