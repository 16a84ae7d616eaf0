package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Lists the regular files under a base directory whose relative paths match the include
 * patterns and none of the exclude patterns. In a pattern, two stars and a slash stand for any
 * number of directories, `*` for any characters within one name and `?` for one character.
 */
public class FileLister {

    private final File base;

    private final List<Pattern> includes;

    private final List<Pattern> excludes;

    public FileLister(File base, String[] includes, String[] excludes) {
        this.base = base;
        this.includes = compile(includes);
        this.excludes = compile(excludes);
    }

    public File base() {
        return base;
    }

    /**
     * @return the matching regular files, sorted by path
     * @throws IOException if the base cannot be walked
     */
    public List<TypedFile> list() throws IOException {
        Path root = base.toPath();
        try (Stream<Path> paths = Files.walk(root)) {
            return paths.filter(Files::isRegularFile)
                    .map(p -> root.relativize(p).toString().replace(File.separatorChar, '/'))
                    .filter(p -> (includes.isEmpty() || matches(includes, p)) && !matches(excludes, p))
                    .sorted()
                    .map(p -> new TypedFile(p, FileType.REGULAR))
                    .collect(Collectors.toList());
        }
    }

    private static boolean matches(List<Pattern> patterns, String path) {
        return patterns.stream().anyMatch(p -> p.matcher(path).matches());
    }

    private static List<Pattern> compile(String[] patterns) {
        return patterns == null ? List.of() : Stream.of(patterns).map(FileLister::toRegex)
                .map(Pattern::compile).collect(Collectors.toList());
    }

    private static String toRegex(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (pattern.startsWith("**/", i)) {
                regex.append("(.*/)?");
                i += 2;
            }
            else if (c == '*') {
                regex.append("[^/]*");
            }
            else if (c == '?') {
                regex.append("[^/]");
            }
            else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return regex.toString();
    }
}
