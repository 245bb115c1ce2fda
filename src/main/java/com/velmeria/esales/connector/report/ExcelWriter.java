/*
 * Writes rows of cells as semicolon-separated text ending each row with CRLF. A cell is quoted
 * only when it holds a semicolon, line feed or double quote. Callers chain cell calls and end each
 * row with nextRow; firstCellOnRow decides whether a separator goes before the next cell.
 */
package com.velmeria.esales.connector.report;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.io.Writer;

/*
 * Fairly straightforward for cells without specials characters etc.
 * Well suited for program generated content.
 * Does not do any data type conversion.
 */
class ExcelWriter extends PrintWriter {

    private static char SEPARATOR = ';';
    private static char QUOTE = '"';
    private static char LF = '\n';
    private static String CRLF = "\r\n";

    /**
     * Reset by nextRow so the first cell of every row is written without a leading separator.
     */
    private boolean firstCellOnRow = true;

    ExcelWriter(File f) throws FileNotFoundException {
        super(f);
    }

    ExcelWriter(Writer writer) {
        super(writer);
    }

    /**
     * PrintWriter only records a failed write, so the failure is thrown here, and an export cut
     * short, for example by a full disk, does not pass for a whole one.
     */
    @Override
    public void close() {
        super.close();
        if (checkError()) {
            throw new UncheckedIOException(new IOException("Could not write the whole Excel file."));
        }
    }

    ExcelWriter cell(Object o) {
        if (firstCellOnRow) {
            firstCellOnRow = false;
        } else {
            print(SEPARATOR);
        }
        // A null value becomes an empty cell.
        String s = o == null ? "" : o.toString();
        writeEscaped(s);
        return this;
    }

    private void writeEscaped(String unquoted) {
        boolean mustBeQuoted = false;
        for (int i = 0; i < unquoted.length(); i++) {
            char c = unquoted.charAt(i);
            if (c == SEPARATOR || c == LF || c == QUOTE) {
                mustBeQuoted = true;
                break;
            }
        }

        // Wraps the whole cell in quotes and doubles each inner quote, so a"b;c is written as
        // "a""b;c".
        if (mustBeQuoted) {
            write(QUOTE);
            for (int i = 0; i < unquoted.length(); i++) {
                char c = unquoted.charAt(i);
                if (c == QUOTE) {
                    write(QUOTE);
                    write(QUOTE);
                } else {
                    write(c);
                }
            }
            write(QUOTE);
        } else {
            write(unquoted);
        }
    }

    /**
     * Chosen over cell(Object) whenever the argument's static type is Rate; a NaN rate gives an
     * empty cell, anything else is written through the Rate's toString.
     */
    ExcelWriter cell(Rate rate) {
        return cell(Double.isNaN(rate.value()) ? "" : rate);
    }

    ExcelWriter nextRow() {
        write(CRLF);
        firstCellOnRow = true;
        return this;
    }

}
