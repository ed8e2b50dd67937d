"""Runs Python for the app's shell: a file or a snippet, returning what it printed."""
import contextlib
import io
import runpy
import traceback


def _run(action):
    out = io.StringIO()
    with contextlib.redirect_stdout(out), contextlib.redirect_stderr(out):
        try:
            action()
        except SystemExit:
            pass
        except BaseException:
            traceback.print_exc()
    return out.getvalue()


def run_file(path):
    return _run(lambda: runpy.run_path(path, run_name="__main__"))


def run_code(code):
    return _run(lambda: exec(compile(code, "<code>", "exec"), {"__name__": "__main__"}))
