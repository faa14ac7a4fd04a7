package oracle.goldengate.datasource.mapping;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.ConfigException;

/**
 * Stand-in for the host program's template mapper. A template is literal text with ${...}
 * keywords: ${fullyQualifiedTableName}, ${schemaName}, ${tableName} and ${currentTimestamp}.
 */
public class TemplateNameMapper {

	private static final List<String> KEYWORDS =
			List.of("${fullyQualifiedTableName}", "${schemaName}", "${tableName}", "${currentTimestamp}");
	private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss.SSS");

	/** The parsed template: literal text as it stands, keywords as ${name}. */
	private final List<String> pieces = new ArrayList<>();

	/** Splits the template into its pieces; an unknown or unclosed keyword is refused. */
	public void parseTemplate(String template) {
		pieces.clear();
		int at = 0;
		while (at < template.length()) {
			int start = template.indexOf("${", at);
			if (start < 0) {
				pieces.add(template.substring(at));
				break;
			}
			int end = template.indexOf('}', start);
			String keyword = end < 0 ? template.substring(start) : template.substring(start, end + 1);
			if (!KEYWORDS.contains(keyword)) {
				throw new ConfigException("The template [" + template + "] holds the unknown keyword [" + keyword + "].");
			}
			if (start > at) {
				pieces.add(template.substring(at, start));
			}
			pieces.add(keyword);
			at = end + 1;
		}
	}

	/**
	 * Returns the template with its keywords resolved for the table. The handler passes null for
	 * the first two parameters and false for the flag; this stand-in reads none of them, nor the
	 * counts.
	 */
	public String performMapping(Object first, Object second, TableName tableName, boolean flag,
			OperationCountInfo counts) {
		String now = LocalDateTime.now().format(TIMESTAMP);
		StringBuilder sb = new StringBuilder();
		for (String piece : pieces) {
			sb.append(switch (piece) {
				case "${fullyQualifiedTableName}" -> tableName.getFullyQualifiedName();
				case "${schemaName}" -> tableName.getSchemaName();
				case "${tableName}" -> tableName.getTableName();
				case "${currentTimestamp}" -> now;
				default -> piece;
			});
		}
		return sb.toString();
	}

	/** Appends the parsed pieces, such as literal[out/] keyword[${tableName}]. */
	public void logState(StringBuilder sb) {
		int start = sb.length();
		for (String piece : pieces) {
			sb.append(sb.length() > start ? " " : "").append(KEYWORDS.contains(piece) ? "keyword[" : "literal[")
					.append(piece).append(']');
		}
	}
}
