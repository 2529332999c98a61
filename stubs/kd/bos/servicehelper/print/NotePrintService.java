// Stand-in for the host platform's class of this name: sends a printed file to a printer (a device: the runner prints the job).
package kd.bos.servicehelper.print;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.Host;

public class NotePrintService {
    public boolean createPrintJob(String jobId, String attachId, String filePath, LocaleString fileName, Object printerId) {
        Host.print("printer", fileName.getLocaleValue() + " sent to printer " + printerId);
        return true;
    }
}
