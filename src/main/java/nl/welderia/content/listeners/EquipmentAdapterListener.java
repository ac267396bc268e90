/*
 * Callback for delete clicks on board and kite list entries.
 */
package nl.welderia.content.listeners;

import nl.welderia.domain.Board;
import nl.welderia.domain.Kite;

public interface EquipmentAdapterListener {
	public void onDeleteBoardClick(Board board);
	public void onDeleteKiteClick(Kite kite);
}
