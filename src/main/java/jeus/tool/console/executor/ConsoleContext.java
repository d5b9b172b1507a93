package jeus.tool.console.executor;

/**
 * What the console hands to a running command beside its parsed options. The commands so far
 * read nothing of it.
 */
public class ConsoleContext {
}
