package kd.scmc.pm.mservice.api;

import java.io.IOException;
import java.text.ParseException;

/**
 * Formulas over purchase orders for consolidation reports (service name Pm4BcmRptFormulaService).
 */
public interface Pm4BcmRptFormulaService {
	/** Values of a formula for each formula parameter of the JSON request. */
	String dispatchCal(String formulaName, String paramJson) throws ParseException;

	/** The formula catalogue and definitions as JSON texts. */
	String getFormulaDef() throws IOException;
}
