// Stand-in for FTM's com.ibm.fxh.action.ActionInstance: the base of an FTM action, and the FTM runtime
// that runs it. run() does what FTM does on a transition: InitPseudoConstants() once, then ActionInit(),
// ActionObj() for each OBJ element of the transition tree, and ActionFinalize().
package com.ibm.fxh.action;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.fxh.utils.ElementHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class ActionInstance {

	protected DBHelper dbHelper = new DBHelper();
	protected MbElement transitionObjElem;
	private MbElement transition;
	private MbElement rEnv;
	private MbElement pmpVars;
	private boolean initialized = false;

	public abstract String getEventSourceName();

	protected abstract void InitPseudoConstants() throws MbException;

	protected abstract void ActionInit() throws MbException;

	protected abstract void ActionObj() throws MbException;

	protected abstract void ActionFinalize() throws MbException;

	/** Runs the action on a transition tree with an REnv tree (whose Context child is the REnv context). */
	public void run(MbElement transition, MbElement rEnv) throws MbException {
		this.transition = transition;
		this.rEnv = rEnv;
		this.pmpVars = MbElement.parse("<PMPVars/>");
		if (!initialized) {
			InitPseudoConstants();
			initialized = true;
		}
		ActionInit();
		for (MbElement obj = transition.getFirstChild(); obj != null; obj = obj.getNextSibling()) {
			if ("OBJ".equals(obj.getName())) {
				transitionObjElem = obj;
				ActionObj();
			}
		}
		ActionFinalize();
	}

	protected MbElement getTransition() {
		return transition;
	}

	protected MbElement getREnv() {
		return rEnv;
	}

	protected MbElement getREnvContext() throws MbException {
		return ElementHelper.getOrCreateElement(rEnv, "Context", 0);
	}

	protected MbElement getPMPVars() {
		return pmpVars;
	}

	protected Cache getCache() {
		return new Cache();
	}

	/** FTM's cache of the configuration values of the VALUE table. */
	public static class Cache {

		public Cache getObjectValues() {
			return this;
		}

		public String getValueInCategory(String category, String key) throws MbException {
			try (PreparedStatement stmt = DBHelper.connection()
					.prepareStatement("SELECT VALUE FROM VALUE WHERE CATEGORY = ? AND KEY = ?")) {
				stmt.setString(1, category);
				stmt.setString(2, key);
				try (ResultSet rs = stmt.executeQuery()) {
					return rs.next() ? rs.getString(1) : null;
				}
			} catch (SQLException e) {
				throw new MbException("cannot read value " + category + "/" + key + ": " + e.getMessage());
			}
		}
	}
}
