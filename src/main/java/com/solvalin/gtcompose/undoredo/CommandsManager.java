/*
 * Keeps a bounded undo/redo history of up to ten Command objects in an array. _pos points at the
 * most recently applied command (-1 when there is none) and _len counts the valid entries.
 * startAction prepares the slot after _pos, shifting the history left when the array is full, and
 * endAction stores the finished command there and discards any redo entries beyond it. undo
 * applies the command at _pos and steps back, while redo applies the one after _pos and steps
 * forward. Exceptions from commands are caught and swallowed, and a failing undo clears the whole
 * history.
 */
package com.solvalin.gtcompose.undoredo;

import com.solvalin.gtcompose.tabs.Song;

public class CommandsManager {
    private static final int COMMANDS_LEN = 10;

    private Command[] _commands = new Command[COMMANDS_LEN];
    private int _pos = -1;
    private int _len = 0;
    /**
     * Set between startAction and endAction or cancelAction; nextTaktWillBeChanged and endAction
     * do nothing while it is false.
     */
    private boolean _actionStarted = false;
    private Command _cmd = null;

    public CommandsManager() {
        clear();
    }

    public void clear() {
        _pos = -1;
        _len = 0;
        _cmd = null;
        _actionStarted = false;
        if (_commands == null) return;
        int len = _commands.length;
        for (int i = 0; i < len; i++) {
            _commands[i] = null;
        }
    }

    public void startAction(int cmdType, Song song) {
        try {
            _actionStarted = true;
            int pos = _pos + 1;
            if (_pos < 0) pos = 0;
            // Example: with ten stored commands and _pos at 9, pos is 10, so the history shifts,
            // _pos becomes 8 and slot 9 is reused; endAction then moves _pos back to 9.
            if (pos >= _commands.length) {
                shiftCommands();
                pos = _commands.length - 1;
            }
            // Once allocated, slot Command objects are reused and cleared rather than replaced.
            _cmd = _commands[pos];
            if (_cmd == null) {
                _cmd = new Command();
                _commands[_len] = _cmd;
            } else {
                _cmd.clear();
            }
            _cmd.startAction(cmdType, song);
        } catch (Throwable e) {
            _cmd = null;
        }
    }

    public void nextTaktWillBeChanged(Song song) {
        if (!_actionStarted) return;
        if (_cmd == null) return;
        try {
            _cmd.nextTaktWillBeChanged(song);
        } catch (Throwable e) {
        }
    }

    /**
     * The cancelled command is only cleared to CMD_EMPTY; _pos and _len stay as they were.
     */
    public void cancelAction() {
        _actionStarted = false;
        if (_cmd == null) return;
        try {
            _cmd.clear();
        } catch (Throwable e) {
        }
    }

    public void endAction(Song song) {
        if (!_actionStarted) return;
        if (_cmd == null) return;
        try {
            _cmd.endAction(song);
            if (_pos < 0) _pos = 0;
            else _pos++;
            if (_pos >= _commands.length) {
                _pos = _commands.length - 1;
            }
            _commands[_pos] = _cmd;
            _cmd = null;
            _len = _pos + 1;
            int len = _commands.length;
            // A new action drops every command past it, so nothing can be redone after an edit.
            // Example: with _len 5 and _pos 1, recording a command sets _pos to 2 and _len to 3
            // and clears slots 3 and 4.
            for (int i = _pos + 1; i < len; i++) {
                Command command = _commands[i];
                if (command != null && command._type != Command.CMD_EMPTY) {
                    command.clear();
                }
            }
        } catch (Throwable e) {
        }
        _actionStarted = false;
    }

    /**
     * Moves the contents one slot toward index 0 by copying each command into the one before it,
     * dropping the oldest; the Command objects stay in place and the final slot is cleared for
     * reuse.
     */
    private void shiftCommands() {
        int commandsLen = _commands.length;
        for (int i = 1; i < commandsLen; i++) {
            Command nextCmd = _commands[i - 1];
            Command org = _commands[i];
            if (nextCmd != null) {
                if (org != null) {
                    nextCmd.copyFrom(org);
                } else {
                    nextCmd.clear();
                }
            } else {
                nextCmd = new Command();
                _commands[i - 1] = nextCmd;
                if (org != null) {
                    nextCmd.copyFrom(org);
                }
            }
        }
        Command last = _commands[commandsLen - 1];
        if (last != null) {
            last.clear();
        }
        // Keeps _pos pointing at the same logical command after the contents have moved down.
        _pos--;
    }

    public void undo(Song song) {
        if (song == null) return;
        if (_len <= 0) return;
        // Example: with _len 3 and _pos 2, undo applies slot 2 and leaves _pos at 1; redo then
        // applies slot 2 again and sets _pos back to 2.
        if (_pos >= _len) _pos = _len - 1;
        if (_pos < 0) return;
        try {
            Command command = _commands[_pos];
            if (command == null) {
                clear();
                return;
            }
            command.undo(song);
            _pos--;
        } catch (Throwable e) {
            clear();
        }
    }

    public void redo(Song song) {
        if (song == null) return;
        if (_len <= 0) return;
        // There is nothing to redo when _pos is already at the last valid entry.
        if (_pos >= _len - 1) return;
        try {
            Command command = _commands[_pos + 1];
            if (command == null) {
                clear();
                return;
            }
            // If redo throws, _pos is not advanced and the history is kept, unlike undo, which
            // clears everything on failure.
            command.redo(song);
            _pos++;
        } catch (Throwable e) {
        }
    }
}
