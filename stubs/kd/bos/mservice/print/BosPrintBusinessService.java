// Stand-in for the host platform's class of this name: the print service: renders a print request into files.
package kd.bos.mservice.print;

import kd.bos.print.api.PrintParam;

public interface BosPrintBusinessService {
    void doPrint(String taskId, PrintParam param);
}
