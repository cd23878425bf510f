/*
 * Writes a bash launch script by filling ${{name}} placeholders in template lines. main parses
 * key=value arguments into a map, may redirect standard output to the file named by shell.path,
 * takes its lines from the shell.template.path file or the built-in default, and prints each line
 * after substitution. getReplacedString resolves each placeholder from the argument map first,
 * then system properties, then environment variables. The redirect must happen before the lines
 * are printed, since every line goes out through System.out.
 */
package com.bradaren.antbuild;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 根据传入的java opts生成shell文件
 *
 */
public class ShellBuilder {
	private static final String SHELL_PATH = "shell.path";
	private static final String SHELL_TEMPLATE_PATH = "shell.template.path";
	/**
	 * Group 1 captures the name between ${{ and }}, which cannot contain a closing brace, so
	 * "${{a}}" yields "a".
	 */
	private static final Pattern PATTERN = Pattern.compile("\\$\\{\\{([^\\}]+)\\}\\}");

	// shell 文件中 以 ${{ }} 包裹的将被优先替换成程序传入的参数,如果参数中没有再考虑系统属性
	private static final String[] DEFAULT_SHELL_COMMANDS = new String[] { "#!/bin/bash",
			"JAVA_PATH=\"${{java.path}}\"",
			"OPT='-Dfile.encoding=UTF-8'",
			"PROJ_PATH=\"${{project.dir}}\"",
			"CLASS_DIR=\"${PROJ_PATH}/bin/\"",
			"JAR_PATH=\"${{jar.path}}\"",
			"LIB_DIR=\"${PROJ_PATH}/lib/\"",
			"CP=\"${JAR_PATH}\"",
			"MAIN=\"${{main-class}}\"",
			"",
			"for i in `ls ${LIB_DIR}`; do",
			"\tCP=\"${CP}\"\":\"\"${LIB_DIR}${i}\";",
			"done",
			"mkdir logs 2>/dev/null",
			"nohup ${JAVA_PATH} ${OPT} -classpath ${CP} ${MAIN} >/dev/null 2>&1"
	};

	public static void main(String[] args) throws Exception {
		// 程序参数均以 key=value 形式传进来, 此处预读全部参数
		Map<String, String> argsMap = new HashMap<String, String>();
		if (args != null) {
			for (String s : args) {
				// A limit of 2 splits only at the first '=', so "OPT=-Dx=y" gives key OPT and
				// value "-Dx=y"; arguments without '=' are skipped, and a repeated key keeps its
				// last value.
				String[] kv = s.split("=", 2);
				if (kv != null && kv.length >= 2) {
					argsMap.put(kv[0], kv[1]);
					// These echoes run before the redirect below, so they reach the console, not
					// the script.
					System.out.println(kv[0] + "=" + kv[1]);
				}
			}
		}

		// 从程序参数中判断shell.path是否有定义, 如果定义了则将shell 脚本写到此文件中
		String shellPath = argsMap.get(SHELL_PATH);
		if (shellPath != null && !"".equals(shellPath.trim())) {
			File file = new File(shellPath);
			File parent = file.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			file.createNewFile();
			// From here on, every println, including the script lines, goes to this file; an
			// existing file is overwritten.
			System.setOut(new PrintStream(new FileOutputStream(file)));
		}

		String[] shellCommands = DEFAULT_SHELL_COMMANDS;
		String shellTemplatePath = argsMap.get(SHELL_TEMPLATE_PATH);
		// 如果程序参数有定义shell.template.path 则从此文件中获取shell脚本, 否则从内置的shell脚本模板读取
		if (shellTemplatePath != null && !"".equals(shellTemplatePath.trim())) {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(shellTemplatePath)));
				List<String> lines = new ArrayList<String>();
				String line = null;
				while ((line = br.readLine()) != null) {
					lines.add(line);
				}
				// A template file replaces the built-in lines entirely; an empty file produces an
				// empty script.
				shellCommands = lines.toArray(new String[lines.size()]);
			} finally {
				if (br != null) {
					br.close();
				}
			}
		}

		// 转换shell脚本, 使用程序参数对shell脚本进行替换
		for (String s : shellCommands) {
			System.out.println(getReplacedString(s, argsMap));
		}
	}

	/**
	 * With project.dir=Z: and file.separator=\ the string becomes Z:\jetty\etc\jetty-contexts.xml.
	 */
	public static void main2(String[] args) {
		String s = "${{project.dir}}${{file.separator}}jetty${{file.separator}}etc${{file.separator}}jetty-contexts.xml";
		Map<String, String> argsMap = new HashMap<String, String>();
		argsMap.put("project.dir", "Z:");
		argsMap.put("file.separator", "\\");
		System.out.println(getReplacedString(s, argsMap));
	}

	private static String getReplacedString(String str, Map<String, String> argsMap) {
		if (str == null) {
			return null;
		}

		StringBuffer sb = new StringBuffer();
		int pos = 0;
		Matcher matcher = PATTERN.matcher(str);
		while (matcher.find()) {
			String s = matcher.group(1);
			String r = argsMap.get(s);
			// Copy the literal text between the previous match and this one before substituting.
			sb.append(str.substring(pos, matcher.start()));
			pos = matcher.end();
			if (r == null) {
				r = System.getProperty(s);
			}
			if (r == null) {
				r = System.getenv(s);
			}
			if (r != null) {
				sb.append(r);
			} else {
				// Unresolved placeholders stay verbatim; for example, ${{jar.path}} remains if no
				// source defines it.
				sb.append(str.substring(matcher.start(), matcher.end()));
			}
		}
		// With no matches, pos is still 0 and the whole line is copied unchanged.
		if (pos < str.length()) {
			sb.append(str.substring(pos));
		}
		return sb.toString();
	}

}
