/*
 * End-to-end tests of umiJunctionMapRI.main that build a small indexed BAM on chr1 in a temporary
 * folder, write an events file beside it, run main with the folder as both input and output, and
 * compare the sorted lines of cell.bam.rjm.txt. Each test fixes read positions, CIGARs, flags and
 * UB tags so that exactly the expected UMIs cover a junction gap or a retained region.
 */
package big.liulab.scas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class umiJunctionMapRITest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // Writes cell.bam, coordinate-sorted and indexed, of reads {name, flag, start, cigar, UB or null} on chr1.
    private File bam(String[]... reads) throws Exception {
        // A fresh folder per call keeps tests apart; one test reuses a folder across two runs on
        // purpose.
        File dir = tmp.newFolder();
        SAMFileHeader header = new SAMFileHeader();
        header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        header.addSequence(new SAMSequenceRecord("chr1", 10000));
        // Passing false for presorted makes the writer sort records by coordinate itself, so reads
        // may be listed in any order.
        SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true)
                .makeBAMWriter(header, false, new File(dir, "cell.bam"));
        for (String[] r : reads) {
            SAMRecord read = new SAMRecord(header);
            read.setReadName(r[0]);
            read.setFlags(Integer.parseInt(r[1]));
            read.setReferenceName("chr1");
            read.setAlignmentStart(Integer.parseInt(r[2]));
            read.setCigarString(r[3]);
            read.setMateReferenceName("chr1");
            read.setMateAlignmentStart(Integer.parseInt(r[2]));
            // A null tag value leaves the read with no UB tag.
            read.setAttribute("UB", r[4]);
            writer.addAlignment(read);
        }
        writer.close();
        return dir;
    }

    // Runs main on dir/cell.bam as a user would and returns the output file's lines, sorted.
    private List<String> run(File dir, String events, String... flags) throws Exception {
        File events_file = new File(dir, "events.txt");
        // Rewriting overwrites any events.txt from an earlier run in the same folder.
        Files.writeString(events_file.toPath(), events);
        List<String> args = new ArrayList<String>(
                List.of(dir.getPath(), "cell.bam", events_file.getPath(), dir.getPath()));
        Collections.addAll(args, flags);
        umiJunctionMapRI.main(args.toArray(new String[0]));
        List<String> lines = Files.readAllLines(new File(dir, "cell.bam.rjm.txt").toPath());
        // Sorting keeps assertions independent of the order main writes events in.
        Collections.sort(lines);
        return lines;
    }

    @Test
    public void junctionCountsDistinctUmisOfSplicedReads() throws Exception {
        // r1 gives blocks 151-200 and 301-350, and r2 gives 161-200 and 301-360, so both skip
        // exactly 201-300 with distinct UMIs AAA and BBB, giving 2.0.
        File dir = bam(new String[] { "r1", "99", "151", "50M100N50M", "AAA" },
                new String[] { "r2", "163", "161", "40M100N60M", "BBB" });
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured for the summary check and restored in finally so later tests
        // print normally.
        System.setOut(new PrintStream(printed));
        try {
            assertEquals(List.of("junction:chr1:201-300:+\t2.0"), run(dir, "junction:chr1:201-300:+\n"));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains(
                "2.0 valid junction reads are obtained. Processing cell.bam Finish."));
    }

    @Test
    public void retentionCountsReadsWithOneBlockOverTheRegion() throws Exception {
        // Both reads span 201-300 in one block but share UMI AAA, so they count once.
        File dir = bam(new String[] { "r1", "147", "201", "100M", "AAA" },
                new String[] { "r2", "99", "201", "100M", "AAA" });
        assertEquals(List.of("retention:chr1:201-300\t1.0"), run(dir, "retention:chr1:201-300\n"));
    }

    @Test
    public void flagsOfAnEarlierCallAreNotKept() throws Exception {
        File dir = bam(new String[] { "r1", "99", "181", "150M", "AAA" });
        // The 150M read covers 181-330; passing 147 on the second run drops the flag-99 read, so
        // the filter from the first run must not carry over.
        assertEquals(List.of("retention:chr1:201-300\t1.0"), run(dir, "retention:chr1:201-300\n", "99"));
        assertEquals(List.of("retention:chr1:201-300\t0.0"), run(dir, "retention:chr1:201-300\n", "147"));
    }

    @Test
    public void eventsFileKeepsEachJunctionAndRetentionOnce() throws Exception {
        File dir = bam();
        // The header line is skipped; '|' splits isoforms and '@' joins features, the repeated
        // junction is reported once, and exon features are never reported.
        String events = "event_id\tisoform1\tisoform2\n"
                + "isoform1=junction:chr1:201-300:+@exon:chr1:301-400:+|isoform2=retention:chr1:201-300:+\n"
                + "isoform1=junction:chr1:201-300:+|isoform2=exon:chr1:150-200:+\n";
        assertEquals(List.of("junction:chr1:201-300:+\t0.0", "retention:chr1:201-300:+\t0.0"),
                run(dir, events));
    }

    @Test
    public void junctionNeedsExactEdgesAndNoBlockInsideAcrossMates() throws Exception {
        // Only DDD counts: "inside" has a block at 231-240 within the gap, the second "pair" read
        // covers 250-269 inside it, and "shifted" skips 201-301.
        File dir = bam(new String[] { "inside", "99", "151", "50M30N10M60N50M", "AAA" },
                new String[] { "pair", "99", "151", "50M100N50M", "BBB" },
                new String[] { "pair", "147", "250", "20M", "BBB" },
                new String[] { "shifted", "99", "151", "50M101N50M", "CCC" },
                new String[] { "same1", "99", "151", "50M100N50M", "DDD" },
                new String[] { "same2", "83", "171", "30M100N50M", "DDD" });
        assertEquals(List.of("junction:chr1:201-300\t1.0"), run(dir, "junction:chr1:201-300\n"));
    }

    @Test
    public void readsWithoutUmiOrWithAnExtraFlagBitAreSkipped() throws Exception {
        // 1123 is 99 plus 1024, the SAM duplicate bit.
        File dir = bam(new String[] { "no_umi", "99", "181", "150M", null },
                new String[] { "duplicate", "1123", "181", "150M", "BBB" });
        assertEquals(List.of("retention:chr1:201-300\t0.0"), run(dir, "retention:chr1:201-300\n"));
    }

    @Test
    public void retentionNeedsOneBlockOverTheWholeRegion() throws Exception {
        // "short" covers 200-299, "late" 202-301, and "spliced" has a gap at 251-300, so none
        // holds the whole region in one block.
        File dir = bam(new String[] { "short", "99", "200", "100M", "AAA" },
                new String[] { "late", "99", "202", "100M", "BBB" },
                new String[] { "spliced", "99", "151", "100M50N100M", "CCC" });
        assertEquals(List.of("retention:chr1:201-300\t0.0"), run(dir, "retention:chr1:201-300\n"));
    }
}
