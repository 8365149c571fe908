/*
 * Counts, for one cell's BAM file, how many distinct UMIs support each junction or retention event
 * listed in a junction file, and writes one tab-separated line per event. main fills the shared
 * static valid_flags from the flag argument and collects event strings with getOutriggerJunctions.
 * It then calls getReadSupport once per event against the same open reader. getReadSupport filters
 * reads by valid_flags, so that list must be filled before it runs.
 */
package big.liulab.scas;

import htsjdk.samtools.AlignmentBlock;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

public class umiJunctionMapRI {

    /**
     * Flag values are matched as whole integers, not bit by bit, so a read counts only if its full
     * flag equals one of these.
     */
    static ArrayList<Integer> valid_flags = new ArrayList<Integer>();

    public static void main(String args[]) throws Exception {
        String pid = ManagementFactory.getRuntimeMXBean().getName();
        String bam_path, cell_file, junction_file, outpath;
        String flag = "";
        // input BAM path
        bam_path = args[0];
        // input cell file
        cell_file = args[1];
        // junction information files
        junction_file = args[2];
        // output path
        outpath = args[3];
        // which flags to use
        if (args.length > 4) {
            flag = args[4];
        } else {
            flag = "99,147,83,163";
        }
        String[] flags = flag.split(",");
        // Empties the static list so a second call to main in the same JVM does not keep the
        // earlier flags.
        while (valid_flags.size() > 0) {
            valid_flags.remove(0);
        }
        for (String f : flags) {
            valid_flags.add(Integer.parseInt(f));
        }

        System.out.println("Processing " + cell_file + "...(PID: " + pid + ")");

        // The file opened is the cell file name inside the bam_path directory; the index-based
        // query in getReadSupport needs an index for this file.
        SamReader reader = SamReaderFactory.makeDefault().open(new File(bam_path + '/' + cell_file));
        HashSet<String> junctions = getOutriggerJunctions(junction_file);

        BufferedWriter bw = new BufferedWriter(
                new FileWriter(outpath + "/" + cell_file + ".rjm.txt"));
        double total_count = 0;
        try {
            // HashSet iteration order is unspecified, so output lines follow no particular order.
            for (String jc : junctions) {
                double valid_count = getReadSupport(jc, reader);
                bw.write(jc + "\t" + valid_count + "\n");
                total_count += valid_count;
            }
        } finally {
            bw.close();
            reader.close();
        }
        System.out
                .println(total_count + " valid junction reads are obtained."
                        + " Processing " + cell_file + " Finish.");
    }

    // extract all junction positions
    public static HashSet<String> getOutriggerJunctions(String file)
            throws Exception {

        HashSet<String> junctions = new HashSet<String>();
        BufferedReader br = new BufferedReader(new FileReader(file));
        String info = br.readLine();
        while (info != null) {
            // Pieces are split on "isoform" plus one digit and "=", on "|" and on "@". For
            // example, "isoform1=junction:chr1:100-200|x" yields "junction:chr1:100-200" and "x",
            // and only the first is kept. The set drops duplicates across lines.
            String[] jcs = info.split("isoform[0-9]=|\\||@");
            for (String jc : jcs) {
                if (jc.matches("^(junction|retention):.*")) {
                    junctions.add(jc);
                }
            }
            info = br.readLine();
        }
        br.close();
        return junctions;
    }

    // input junction position and reads, return the number of distinct supporting UMIs
    public static double getReadSupport(String junction, SamReader reader) {
        // Expects type:chr:start-end, so "junction:chr1:100-200" gives type junction, chr1, start
        // 100 and end 200.
        String[] jc_info = junction.split(":|-");
        String chr = jc_info[1];
        String read_name = null;
        int start = Integer.parseInt(jc_info[2]);
        int end = Integer.parseInt(jc_info[3]);
        // The false argument returns reads that overlap the region rather than only reads fully
        // inside it.
        SAMRecordIterator reads = reader.query(chr, start, end, false);
        Hashtable<String, ArrayList<AlignmentBlock>> read_blocks = new Hashtable<String, ArrayList<AlignmentBlock>>();
        Hashtable<String, String> read_umi = new Hashtable<String, String>();
        HashSet<String> supporting_umis = new HashSet<String>();
        String umi = "";
        while (reads.hasNext()) {
            SAMRecord read = reads.next();
            read_name = read.getReadName();
            umi = read.getStringAttribute("UB");
            // Every read name gets a list, but reads with other flags or no UB tag add no blocks,
            // so they can never support an event. Mates share a name, so their blocks are pooled
            // and the pair counts once.
            if (!read_blocks.containsKey(read_name)) {
                read_blocks.put(read_name, new ArrayList<AlignmentBlock>());
            }
            int flag = read.getFlags();
            if (valid_flags.contains(flag) && umi != null) {
                // If mates carry different UB tags, the later one overwrites the earlier, and that
                // UMI is the one counted.
                read_umi.put(read_name, umi);
                for (Iterator<AlignmentBlock> blocks = read.getAlignmentBlocks()
                        .iterator(); blocks.hasNext();) {
                    AlignmentBlock block = blocks.next();
                    read_blocks.get(read_name).add(block);
                }
            }
        }
        reads.close();
        switch (jc_info[0]) {
        // retention junction
        case "retention":
            for (String key : read_blocks.keySet()) {
                ArrayList<AlignmentBlock> blocks = read_blocks.get(key);
                boolean support = false;
                for (AlignmentBlock block : blocks) {
                    int block_start = block.getReferenceStart();
                    // The end is inclusive, so a block starting at 100 with length 50 ends at 149.
                    int block_end = block.getReferenceStart()
                            + block.getLength() - 1;
                    // A retention event is supported when a single block spans the whole region
                    // from start to end.
                    if ((block_start <= start) && (block_end >= end)) {
                        support = true;
                    }
                }
                if (support)
                    supporting_umis.add(read_umi.get(key));
            }
            break;
        // intron junction
        case "junction":
            for (String key : read_blocks.keySet()) {
                ArrayList<AlignmentBlock> blocks = read_blocks.get(key);
                boolean no_middle = true;
                boolean exact_left = false;
                boolean exact_right = false;

                for (AlignmentBlock block : blocks) {
                    int block_start = block.getReferenceStart();
                    int block_end = block.getReferenceStart()
                            + block.getLength() - 1;
                    // For a junction at 100-200, a supporting read has one block ending at 99 and
                    // one starting at 201. Any block whose start or end falls in 100..200 rejects
                    // the read.
                    if (block_start == end + 1) {
                        exact_right = true;
                    }
                    if (block_end == start - 1) {
                        exact_left = true;

                    }
                    if (((block_start >= start) && (block_start <= end))
                            || (block_end >= start && block_end <= end)) {
                        no_middle = false;
                    }

                }
                boolean support = (no_middle && exact_left && exact_right);
                if (support)
                    supporting_umis.add(read_umi.get(key));
            }
            break;
        }
        // An event type other than retention or junction matches no case and returns 0.
        return supporting_umis.size();
    }
}
