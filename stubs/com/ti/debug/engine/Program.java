// Stand-in for the debug server: the program loaded into a task, with its symbols, expressions and call stacks.
package com.ti.debug.engine;

import com.ti.debug.engine.events.data.ICallStackEventData;
import com.ti.debug.engine.events.data.IExpressionEvaluationData;
import com.ti.debug.engine.events.data.IFileLoadedEventData;
import com.ti.debug.engine.events.data.IRefreshEventData.RefreshReason;
import com.ti.debug.engine.events.data.IStackAnalysisEventData;
import com.ti.debug.engine.events.types.IObjectEventListener;
import com.ti.debug.engine.framework.IDisposable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A program file is plain text, one symbol a line: name, address (decimal or 0x hex) and source
 * file, separated by blanks.
 */
class Program implements ISymbolManager, ISymbolPackage, IExpressionEvaluator, ICallStackRequestor, IStackAnalysis
{
	static class Symbol
	{
		final String m_name;
		final long m_address;
		final String m_file;

		Symbol(String name, long address, String file)
		{
			m_name = name;
			m_address = address;
			m_file = file;
		}
	}

	static class LValue implements ILValue
	{
		final long m_value;

		LValue(long value)
		{
			m_value = value;
		}
	}

	private static class FileLoaded implements IFileLoadedEventData, IDisposable
	{
		private final int m_errorCode;

		FileLoaded(int errorCode)
		{
			m_errorCode = errorCode;
		}

		public int getErrorCode() { return m_errorCode; }
	}

	private final DspTask m_task;
	private volatile String m_fileName;
	private volatile List<Symbol> m_symbols = Collections.emptyList();

	Program(DspTask task)
	{
		m_task = task;
	}

	/**
	 * A decimal number or one with a 0x prefix; null for anything else.
	 */
	static Long number(String text)
	{
		try
		{
			return text.startsWith("0x") ? Long.parseLong(text.substring(2), 16) : Long.parseLong(text);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	Symbol symbol(String name)
	{
		for (Symbol symbol : m_symbols)
		{
			if (symbol.m_name.equals(name)) return symbol;
		}
		return null;
	}

	/**
	 * The symbol at or below the address, or null below every symbol.
	 */
	private Symbol symbolAt(long address)
	{
		Symbol found = null;
		for (Symbol symbol : m_symbols)
		{
			if (symbol.m_address <= address && (found == null || symbol.m_address > found.m_address)) found = symbol;
		}
		return found;
	}

	long entry()
	{
		return m_symbols.isEmpty() ? 0 : m_symbols.get(0).m_address;
	}

	private List<String> sourceFiles()
	{
		List<String> files = new ArrayList<String>();
		for (Symbol symbol : m_symbols)
		{
			if (!files.contains(symbol.m_file)) files.add(symbol.m_file);
		}
		return files;
	}

	// ISymbolManager and ISymbolPackage

	public void requestFileLoad(String fileName, Object options)
	{
		m_task.check();
		m_task.m_onStartFileLoad.fire();
		List<Symbol> symbols = new ArrayList<Symbol>();
		int errorCode = 0;
		try
		{
			for (String line : Files.readAllLines(Paths.get(fileName)))
			{
				if (line.trim().isEmpty()) continue;
				String[] fields = line.trim().split("\\s+");
				symbols.add(new Symbol(fields[0], number(fields[1]), fields[2]));
			}
		}
		catch (IOException | RuntimeException e)
		{
			errorCode = 1;
		}
		if (errorCode == 0)
		{
			// The symbols of a program loaded before are unloaded first.
			if (m_fileName != null) m_task.m_onNewSymbols.fire(true);
			m_fileName = fileName;
			m_symbols = symbols;
		}
		m_task.m_onFileLoaded.fire(new FileLoaded(errorCode));
		if (errorCode == 0)
		{
			m_task.m_onNewSymbols.fire(false);
			m_task.refresh(RefreshReason.ProgramLoad);
		}
	}

	public ISymbolPackage getSymbolPackage() { m_task.check(); return this; }
	public int getNumSymbolFiles() { return (m_fileName == null) ? 0 : 1; }
	public String getSymbolFileName(int index) { return m_fileName; }
	public int getNumFiles() { return sourceFiles().size(); }

	public IFileInfo getFileInfo(int index)
	{
		final String file = sourceFiles().get(index);
		return () -> file;
	}

	// IExpressionEvaluator: a number, a core register or a loaded symbol

	public void requestEvaluation(final String expression, IObjectEventListener<IExpressionEvaluationData> listener)
	{
		m_task.check();
		String name = expression.trim();
		Long value = number(name);
		boolean hasLValue = false;
		if (value == null)
		{
			value = m_task.m_coreRegisters.get(name);
			hasLValue = (value != null);
		}
		if (value == null && symbol(name) != null)
		{
			value = symbol(name).m_address;
			hasLValue = true;
		}
		final IDspValue result = (value == null) ? null : new DspValue(m_task, IDspValue.Type.UDATA64, value);
		final ILValue lValue = hasLValue ? new LValue(value) : null;
		listener.onEvent(new IExpressionEvaluationData()
		{
			public String getExpression() { return expression; }
			public String getErrorMessage() { return (result == null) ? "identifier not found: " + expression : ""; }
			public ILValue getLValue() { return lValue; }
			public IDspValue getTargetData() { return result; }
		});
	}

	// ICallStackRequestor and IStackAnalysis

	private ICallStack frame(final Symbol symbol, final long address)
	{
		return new ICallStack()
		{
			public String toString() { return symbol.m_name + "() at 0x" + Long.toHexString(address) + ", " + symbol.m_file; }
		};
	}

	public void requestCallStack(IObjectEventListener<ICallStackEventData> listener)
	{
		requestCallStackWithRegisterContext(null, listener);
	}

	/**
	 * The one frame is the symbol at or below the PC of the context, or of the task without one.
	 */
	public void requestCallStackWithRegisterContext(RegisterContext context, IObjectEventListener<ICallStackEventData> listener)
	{
		m_task.check();
		Long pc = (context == null) ? null : context.m_registers.get("PC");
		final long address = (pc == null) ? m_task.pc() : pc;
		final Symbol symbol = symbolAt(address);
		listener.onEvent(new ICallStackEventData()
		{
			public String getErrorMessage() { return (symbol == null) ? "no symbol at 0x" + Long.toHexString(address) : ""; }
			public ICallStack getCallStack() { return (symbol == null) ? null : frame(symbol, address); }
		});
	}

	/**
	 * Reads pointer-sized values from the stack memory and gives one call stack for each value that
	 * lies in a loaded symbol.
	 */
	public void analyze(IDspValue address, int length, short page, boolean printDiagnosticInfo,
			IObjectEventListener<IStackAnalysisEventData> listener)
	{
		m_task.check();
		DspMemory stack = new DspMemory(m_task, page, address.toLongLong(), length);
		stack.read();
		DspValue pointer = new DspValue(m_task, IDspValue.Type.POINTER, 0);
		long[][] values = { new long[length / pointer.sizeOf2(page)] };
		stack.getValues(pointer, 0, values);
		final List<ICallStack> stacks = new ArrayList<ICallStack>();
		for (long value : values[0])
		{
			Symbol symbol = symbolAt(value);
			if (symbol != null) stacks.add(frame(symbol, value));
		}
		listener.onEvent(new IStackAnalysisEventData()
		{
			public String getErrorMessage() { return ""; }
			public ICallStacks getResult()
			{
				return new ICallStacks()
				{
					public int getCount() { return stacks.size(); }
					public ICallStack getItem(int index) { return stacks.get(index); }
				};
			}
		});
	}
}
