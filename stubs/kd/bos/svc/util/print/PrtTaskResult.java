// Stand-in for the host platform's class of this name: the files a print task produced.
package kd.bos.svc.util.print;

import java.util.ArrayList;
import java.util.List;

public class PrtTaskResult {
    private final List<Attach> attach = new ArrayList<>();

    public List<Attach> getAttach() {
        return attach;
    }

    /** One produced file. */
    public static class Attach {
        private final String attachId;
        private final String filePath;
        private final String fileName;

        public Attach(String attachId, String filePath, String fileName) {
            this.attachId = attachId;
            this.filePath = filePath;
            this.fileName = fileName;
        }

        public String getAttachId() {
            return attachId;
        }

        public String getFilePath() {
            return filePath;
        }

        public String getFileName() {
            return fileName;
        }
    }
}
