/*
 * Evaluates the arithmetic a user types in an amount field. parseString turns the text into
 * operands and operations, normalizing the locale's separators and the Unicode minus. calculate
 * then runs simplifyExpression once per priority from high to low, folding each operator with its
 * neighbours from left to right, so * and / bind before + and -. Any exception, such as a
 * malformed number, division by zero or two operators in a row, makes the result zero.
 */
package ru.dalretra.android.support;

import android.os.Build;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import ru.dalretra.android.DalreTra;

public class ExpressionCalculator {
	public static final char MINUS_SYMBOL = '\u2212';
	public static final Character[] operationsArray = new Character[]{'+', '-', '*', '/'};

	/**
	 * For example, "2+3*4" parses to [2,+,3,*,4]; the priority 1 pass gives [2,+,12] and the
	 * priority 0 pass gives [14]. Empty input leaves no element to read, so the result is 0.
	 */
	public static BigDecimal calculate(String expression) {
		try {
			ArrayList<Symbol> symbolsArray = parseString(expression);
			int typesOperationsMaxPriority = getMaxPriority(symbolsArray);

			for (int i = typesOperationsMaxPriority; i >= 0; i--) {
				symbolsArray = simplifyExpression(symbolsArray, i);

				if (symbolsArray.size() == 1) break;
			}

			return ((Operand) symbolsArray.get(0)).value;
		} catch (Exception e) {
			return BigDecimal.ZERO;
		}
	}

	/**
	 * prev is the last symbol already emitted, which may itself be a folded result, so "8-3-2"
	 * gives 5 and then 3. next is the following raw symbol and is skipped by i++. With no prev, 0
	 * is used, so "-5" gives -5.
	 */
	private static ArrayList<Symbol> simplifyExpression(ArrayList<Symbol> symbolsArray, int priority) throws Exception {
		ArrayList<Symbol> resultArray = new ArrayList<>();
		for (int i = 0; i < symbolsArray.size(); i++) {
			Symbol currentSymbol = symbolsArray.get(i);
			if (currentSymbol.symbolType == Symbol.TYPE_SYMBOL_OPERATION && ((Operation)currentSymbol).priority == priority) {
				Operand prev, next;
				if (resultArray.size() - 1 >= 0) {
					prev = (Operand)resultArray.get(resultArray.size() - 1);
				} else {
					prev = new Operand(BigDecimal.ZERO);
				}

				if (i + 1 < symbolsArray.size()) {
					// If the next symbol is another operation, this cast throws, and calculate
					// returns zero.
					next = (Operand)symbolsArray.get(i + 1);
				} else {
					next = new Operand(BigDecimal.ZERO);
				}

				if (resultArray.size() - 1 >= 0) {
					resultArray.set(resultArray.size() - 1, new Operand(((Operation)currentSymbol).getResult(prev.value, next.value)));
					i++;
				} else {
					resultArray.add(0, new Operand(((Operation)currentSymbol).getResult(prev.value, next.value)));
					i++;
				}
			} else {
				resultArray.add(currentSymbol);
			}
		}
		return resultArray;
	}

	/**
	 * Digits and any other characters gather into currentNumber until an operator is reached. A
	 * trailing operator is dropped, so "5+" parses to [5].
	 */
	private static ArrayList<Symbol> parseString(String expression) throws Exception {
		ArrayList<Symbol> result = new ArrayList<>();
		char currentSymbol;
		String currentNumber = "";

		Locale locale;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			locale = DalreTra.getContext().getResources().getConfiguration().getLocales().get(0);
		} else {
			//noinspection deprecation
			locale = DalreTra.getContext().getResources().getConfiguration().locale;
		}

		for (int i = 0; i < expression.length(); i++) {
			currentSymbol = expression.charAt(i);
			// Separators follow the app's current locale, read above through the API that matches
			// the SDK level.
			DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
			// The locale's grouping separators are dropped and its decimal separator becomes '.',
			// so numbers typed in the device's format parse. A '.' stays the decimal mark, as the
			// keyboard's key types it.
			if (currentSymbol == symbols.getGroupingSeparator() && currentSymbol != '.') continue;
			if (currentSymbol == symbols.getDecimalSeparator()) currentSymbol = '.';
			if (currentSymbol == MINUS_SYMBOL) currentSymbol = '-';
			if (Arrays.asList(operationsArray).contains(currentSymbol)) {
				if (!currentNumber.equals("")) {
					result.add(new Operand(new BigDecimal(currentNumber)));
					currentNumber = "";
				}

				if (i != expression.length() - 1) {
					result.add(new Operation(Operation.getOperationTypeBySymbol(currentSymbol)));
				} else {
					continue;
				}
			} else {
				currentNumber += currentSymbol;
			}

			// At the end of the text, the number being built is added as the final operand.
			if (i == expression.length() - 1) {
				result.add(new Operand(new BigDecimal(currentNumber)));
			}
		}

		return result;
	}

	private static int getMaxPriority(ArrayList<Symbol> symbolsList) {
		// The result is 1 if any * or / is present, otherwise 0, so one pass handles pure addition
		// and subtraction.
		int maxPriority = 0;
		for (Symbol symbol : symbolsList) {
			if (symbol.symbolType != Symbol.TYPE_SYMBOL_OPERATION) continue;
			Operation operation = (Operation)symbol;
			if (operation.priority > maxPriority) {
				maxPriority = operation.priority;
			}
		}
		return maxPriority;
	}

	static class Symbol {
		public static final int TYPE_SYMBOL_OPERAND = 0;
		public static final int TYPE_SYMBOL_OPERATION = 1;
		protected final int symbolType;

		public Symbol(int symbolType) {
			this.symbolType = symbolType;
		}
	}

	private static class Operation extends Symbol {
		public static final int TYPE_OPERATION_SUM = 0;
		public static final int TYPE_OPERATION_SUBTRACT = 1;
		public static final int TYPE_OPERATION_MULTIPLY = 2;
		public static final int TYPE_OPERATION_DIVIDE = 3;

		public int priority;
		public int operationType;

		public Operation(int operationType) {
			super(Symbol.TYPE_SYMBOL_OPERATION);
			this.operationType = operationType;
			this.priority = Operation.getOperationPriority(operationType);
		}

		/**
		 * This is only called with characters from operationsArray; any other character gives -1.
		 */
		public static int getOperationTypeBySymbol(char operationChar) {
			int operationType;
			switch (operationChar) {
				case '+':
					operationType = TYPE_OPERATION_SUM;
					break;
				case '-':
					operationType = TYPE_OPERATION_SUBTRACT;
					break;
				case '*':
					operationType = TYPE_OPERATION_MULTIPLY;
					break;
				case '/':
					operationType = TYPE_OPERATION_DIVIDE;
					break;
				default:
					operationType = -1;
					break;
			}

			return operationType;
		}

		public static int getOperationPriority(int operationType) {
			int operationPriority;
			switch (operationType) {
				case TYPE_OPERATION_MULTIPLY:
				case TYPE_OPERATION_DIVIDE:
					operationPriority = 1;
					break;
				default:
					operationPriority = 0;
					break;
			}
			return operationPriority;
		}

		public BigDecimal getResult(BigDecimal value1, BigDecimal value2) {
			BigDecimal result;
			switch (operationType) {
				case TYPE_OPERATION_SUBTRACT:
					result = value1.subtract(value2);
					break;
				case TYPE_OPERATION_SUM:
					result = value1.add(value2);
					break;
				case TYPE_OPERATION_MULTIPLY:
					result = value1.multiply(value2);
					break;
				case TYPE_OPERATION_DIVIDE:
					// Each division rounds to 2 decimals, half up, so 10/3 gives 3.33, and 1/3*3
					// gives 0.99 because the rounding happens before the multiply.
					result = value1.divide(value2, 2, RoundingMode.HALF_UP);

					break;
				default:
					result = null;
			}
			return result;
		}
	}

	private static class Operand extends Symbol {
		public BigDecimal value;

		public Operand(BigDecimal value) {
			super(Symbol.TYPE_SYMBOL_OPERAND);
			this.value = value;
		}
	}
}
