/*
 * Writes .cyclo files into a temporary build folder, with one line per function
 * (path:line:column:function, a tab, then the complexity), together with a main.o that holds the
 * same kind of text. It finds them by file name and checks what the parser keeps from each line.
 */
package com.st.stm32cube.ide.mcu.cyclomaticcomplexity.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.st.stm32cube.common.utils.files.FileUtils;
import com.st.stm32cube.ide.mcu.cyclomaticcomplexity.model.CyclomaticComplexityParser.FunctionComplexity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IPath;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading the complexities: the *.cyclo files under the ELF's folder, found and parsed as CyclomaticView.inputChanged does
 */
class CyclomaticComplexityParserTest {

  @Test
  void parsesEveryCycloFileUnderTheBuildFolder(@TempDir Path debug) throws IOException {
    Files.createDirectories(debug.resolve("Core/Src"));
    Files.writeString(debug.resolve("Core/Src/main.cyclo"),
        "../Core/Src/main.c:12:5:main\t4\n"
        + "not a cyclo line\n"
        + "C:\\work\\Blinky\\Core\\Src\\main.c:30:6:SystemClock_Config\t2\n");
    // The function field holds spaces, commas and parentheses, and it is kept whole.
    Files.writeString(debug.resolve("Core/Src/app.cyclo"), "../Core/Src/app.cpp:7:6:void App::run(int, char*)\t11\n");
    // The content is valid but the extension is wrong, so the .*\.cyclo pattern skips this file
    // and notCyclo never appears.
    Files.writeString(debug.resolve("Core/Src/main.o"), "../Core/Src/main.c:1:1:notCyclo\t1\n");

    IPath buildDir = org.eclipse.core.runtime.Path.fromOSString(debug.toString());
    CyclomaticComplexityParser p = new CyclomaticComplexityParser();
    FileUtils.findFilesRecursively(debug.toFile(), Pattern.compile(".*\\.cyclo")).stream()
        .forEach(path -> p.parseFile(buildDir, path));

    List<FunctionComplexity> parsed = p.getParsedComplexities().stream()
        .sorted(Comparator.comparing(f -> f.function)).collect(Collectors.toList());
    assertEquals(List.of("SystemClock_Config", "main", "void App::run(int, char*)"),
        parsed.stream().map(f -> f.function).collect(Collectors.toList()));
    FunctionComplexity windows = parsed.get(0);
    assertEquals(30, windows.sourceLine);
    assertEquals(2, windows.complexity);
    FunctionComplexity main = parsed.get(1);
    // source keeps only the file name from ../Core/Src/main.c, and origin is the absolute path of
    // the .cyclo file that was read.
    assertEquals("main.c", main.source);
    assertEquals(12, main.sourceLine);
    assertEquals(5, main.sourceColumn);
    assertEquals(4, main.complexity);
    assertEquals(debug.resolve("Core/Src/main.cyclo").toString(), main.origin);
    FunctionComplexity cpp = parsed.get(2);
    assertEquals("app.cpp", cpp.source);
    assertEquals(11, cpp.complexity);
  }
}
